/*
 * Small text and file helpers that report bad input with ZipException.
 */
package util;

import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class FileUtils {

    /**
     * Decodes with UTF8 or Cp850 depending on the flag, falling back to the platform default
     * charset if that charset name is unsupported.
     */
    public static String decodeText(byte[] baContent, boolean useUTF){
        String result = null;
        if (useUTF) {
            try {
                result = new String(baContent,"UTF8");
            } catch (UnsupportedEncodingException e) {
                result = new String(baContent);
            }
        } else {
            try {
                result = new String(baContent,"Cp850");
            } catch (UnsupportedEncodingException e) {
                result = new String(baContent);
            }
        }
        return result;
    }

    public static void markReadOnly(File file) throws ZipException {
        if (file==null){
            throw new ZipException("input file is null. cannot set read only file attribute");
        }
        // A missing file is left alone without error, and the boolean result of setReadOnly is
        // ignored.
        if (file.exists()==true){
            file.setReadOnly();
        }
    }

    public static boolean isNotBlank(String str) {
        // Whitespace-only strings count as blank because of trim.
        return !(str == null || str.trim().length() <= 0);
    }

    public static boolean fileExists(String filename) throws ZipException {
        // Null or blank names throw instead of returning false.
        if (isNotBlank(filename)==false){
            throw new ZipException("path is null");
        }
        File file = new File(filename);
        return file.exists();
    }
}
