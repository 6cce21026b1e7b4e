/*
 * Static helpers for the local file system: finding a file by name in a path list, extracting a
 * possibly password-protected zip while polling progress, listing and clearing a directory,
 * copying through a cp process, and reading or writing a whole text file. unzip hands its result
 * to listFiles, and copyFile delegates to runCommand. Failures are logged and turned into null,
 * empty or false results instead of being thrown.
 */
package app.support;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;
import progress.ProgressListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/*本地文件管理
 */
public class FileUtil {

    /**
     * 根据前后缀关键字在已有的文件列表中查找文件
     *
     */
    public static String findFile(List<String> files, String prefixKey, String suffixKey){
        // Stays empty when nothing matches, so callers get "" both for a null list and for no
        // match.
        String target = "";
        if (files == null) {
            return "";
        }

        for (int i = 0; i < files.size(); i++) {
            // 根据/分割，提取文件名
            String[] arrs = files.get(i).split("\\/");
            String fileName =  arrs[arrs.length - 1];
            // Only the file name is lowercased, so the keys must be lowercase to match: "fw" and
            // ".bin" match "FW_main.bin", but "FW" would not. The first match in list order wins.
            if (fileName.toLowerCase().startsWith(prefixKey) && fileName.toLowerCase().endsWith(suffixKey)) {
                target = files.get(i);
                break;
            }
        }
        return target;
    }


    /**
     * 解压文件到指定目录
     *
     */
    public static List<String> unzip(String fromZipPath, String toZipPath, String passwd, final ProgressListener progressListener) {
            File sourceZip = new File(fromZipPath);
            File targetDir = new File(toZipPath); // 指定解压后的文件夹
            try {
                boolean isZipFile = true;
                ZipFile zipFile = new ZipFile(sourceZip);
                // Entry names are decoded as GBK so that Chinese folder names inside the archive
                // come out correctly.
                zipFile.setFileNameCharset("GBK");      // 指定压缩包内文件夹名为中文的文件编码为GBK
                try
                {
                    // If the validity check throws, isZipFile stays true and extraction is still
                    // attempted.
                    isZipFile = zipFile.isValidZipFile();
                }
                catch (Exception e) {}
                if (!isZipFile)
                {
                    LogUtil.logInfo("FileUtil", "unZipDir_File-压缩文件不合法,可能被损坏");
                    return null;
                }
                // The password is applied only to encrypted archives; unencrypted ones ignore
                // passwd.
                if (zipFile.isEncrypted()) {
                    // 判断zip是否需要密码
                    zipFile.setPassword(passwd);
                }

                // 开始解压
                if (!targetDir.exists()) {
                    // mkdir creates only the last directory level, so the parent directory must
                    // already exist.
                    targetDir.mkdir();
                }
                // The poller runs on its own thread every 50 ms and leaves the loop after
                // reporting 100 or once extraction has ended.
                Thread progressThread = null;
                if (progressListener != null) {
                    final ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
                    progressThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!Thread.currentThread().isInterrupted()) {
                                int currentProgress = progressMonitor.getPercentDone();
                                // Values outside 0 to 100 are not reported, and polling continues.
                                if (currentProgress >= 0 && currentProgress <= 100) {
                                    progressListener.onProgress(currentProgress);
                                    if (currentProgress == 100) {
                                        break;
                                    }
                                }
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException e) {
                                    LogUtil.logError("FileUtil", "progressMonitor.getPercentDone error:" + e.getMessage());
                                    break;
                                }
                            }
                        }
                    });
                    progressThread.start();
                }
                try {
                    zipFile.extractAll(toZipPath);
                } finally {
                    if (progressThread != null) {
                        // Interrupting in finally stops the poller even when extractAll throws, so
                        // it does not outlive the call.
                        progressThread.interrupt();
                    }
                }

                LogUtil.logInfo("FileUtil", "unZipDir_File-解压成功-toZipPath:" + toZipPath);
                // The returned paths come only from the tbbpower folder inside the target, not
                // from the whole extraction; the result is null if that folder is absent.
                return listFiles(toZipPath + "/tbbpower/");

            } catch (ZipException e) {
                LogUtil.logError("FileUtil", "unZipDir_File-ZipException:" + e.getMessage());
                return null;
            }
            catch (Exception e)
            {
                // Exceptions other than ZipException fall through to the final return, which also
                // gives null.
                ErrorLogger.logError(e, MessageBuilder.create("unZipDir_File-Exception:"), "FileUtil");
            }
        return null;
    }

    /**
     * 删除目录下 所有文件, 目录依然保留
     */
    public static void deleteFiles(String folderPath) {
        // 删除文件夹中的所有文件
        File dir = new File(folderPath);
        if (!dir.exists()) {
            LogUtil.logInfo("FileUtil", "deleteFolderFiles-文件不存在");
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are not descended into; File.delete removes one only if it is
                // already empty.
                file.delete();
            }
        }
    }

    /**
     * 拷贝文件
     */
    public static boolean copyFile(String fromFile, String toFile) {
        // Success here means only that cp started and its output was read; see runCommand.
        String[] command = {"cp",fromFile, toFile};
        return runCommand(command);
    }

    /**
     * 执行命令
     */
    public static boolean runCommand(String[] com) {

        // Becomes true once the process has started and its standard output has been read to the
        // end; it does not depend on the process's exit code.
        boolean flag = false;
        ProcessBuilder pb = new ProcessBuilder(com);
        //获取process对象
        Process process = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            process = pb.start();
            baos.write('/');
            //获取命令的标准输出
            is = process.getInputStream();
            int ch = 0;
            // Reading to end of stream blocks until the process closes its output, usually when it
            // exits.
            while((ch = is.read()) != -1){
                baos.write(ch);
            }
            byte[] buffers = baos.toByteArray();
            LogUtil.logInfo("FileUtil", "updateModule-resultString:" + new String(buffers,"Utf-8"));
            baos.close();
            flag = true;
        } catch (final IOException e) {
            LogUtil.logError("FileUtil", "updateModule-IOException:" + e.getMessage());
        }catch (final Exception e){
            LogUtil.logError("FileUtil", "updateModule-Exception:" + e.getMessage());
        }finally{
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    ErrorLogger.logError(e1, MessageBuilder.create("updateModule-IOException:"), "FileUtil");
                }
            }
            if(process != null)
                process.destroy();
        }
        return flag;
    }


    public static List<String> listFiles(String filePath) {
        List<String> fileList = new ArrayList<>();

        // 已有的文件名
        File floder = new File(filePath);
        if (!floder.exists()) {
            LogUtil.logInfo("FileUtil", "detectFacUpdate-文件夹不存在");
            return null;
        }
        // File.listFiles returns null for a path that is not a directory, which yields an empty
        // list here.
        File[] files = floder.listFiles();
        if (files != null) {
            for (int i = 0, len = files.length; i < len; i++) {
                // Names are appended directly to filePath, so filePath must end with a separator,
                // as the path built in unzip does.
                fileList.add(filePath+files[i].getName());
            }
        }
        return fileList;
    }

    public static boolean writeFile(String filePath, String content) {
        try
        {
            File file = new File(filePath);
            if (!file.exists())
            {
                file.createNewFile();
            }
            // Opening without append mode replaces any existing content; the content gets one
            // trailing newline and is encoded in the platform default charset.
            FileOutputStream out = new FileOutputStream(file);
            out.write((content+"\n").getBytes());
            out.close();
            return true;
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("writeFile-Exception:"), "FileUtil");
        }
        return false;
    }

    /**
     * 读取文件，返回内容
     * @param filePath
     * @return 文件内容，文件不存在则返回空字符串
     */
    public static String readFile(String filePath) {
        StringBuilder result = null;
        InputStream instream = null;
        BufferedReader reader = null;
        try {
            result = new StringBuilder();
            File file = new File(filePath);
            if (!file.exists())
            {
                LogUtil.logInfo("FileUtil", "readFile-文件不存在");
                return "";
            }
            instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream);
            reader = new BufferedReader(inputreader);
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with "\n" whatever the file's original line endings were.
                result.append(line).append("\n");
            }
        } catch (Exception e) {
            LogUtil.logError("FileUtil", "ReadFile-Exception:" + e.getMessage());
        } finally {
            if (instream != null) {
                try {
                    // 关闭文件输入流
                    instream.close();
                } catch (IOException e) {
                    ErrorLogger.logError(e, MessageBuilder.create("ReadFile-IOException:"), "FileUtil");
                }
            }
        }
        // trim drops the trailing newline and any leading or trailing whitespace; after a read
        // error, whatever was read so far is returned.
        return result.toString().trim();
    }

}
