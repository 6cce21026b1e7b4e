package app.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digests {

        /*
         * Unscrambles each byte of the input with the first four bytes of cryptKey.
         * Returns an empty array for empty input or a key shorter than four bytes.
         */
        public static byte[] unscramble(final byte[] input, final byte[] cryptKey) {
                if (input.length == 0 || cryptKey.length < 4) {
                        return new byte[0];
                }
                final byte[] unscrambled = new byte[input.length];
                for (int i = 0; i < input.length; i++) {
                        // Operands promote to int with the key bytes sign-extended, and the cast
                        // keeps only the low 8 bits. The order matters: invert, xor key[3], add
                        // key[2], subtract key[1], xor key[0].
                        unscrambled[i] = (byte) (((((~input[i] ^ cryptKey[3]) + cryptKey[2]) - cryptKey[1]) ^ cryptKey[0]));
                }
                return unscrambled;

        }

        /**
         * MD5 encodes the byte array (in binary) and returns the result as a String of
         * hex characters.
         * 
         * @param value byte array of data to be sent to MD5 encoder
         * @return a String containing lowercase hexadecimal characters
         * @throws NoSuchAlgorithmException if MD5 is not available
         */
        public static String md5Hex(final byte[] value) throws NoSuchAlgorithmException {
                final StringBuffer sb = new StringBuffer();
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(value);
                final byte[] b = digest.digest();
                for (int i = 0; i < b.length; i++)
                        sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
                return sb.toString().toLowerCase();
        }

        public static String md5OfFile(final byte[] waveType, final String pathname) throws IOException, NoSuchAlgorithmException {
                try (final InputStream fis = new FileInputStream(pathname)) {
                        final StringBuffer sb = new StringBuffer();
                        final MessageDigest digest = MessageDigest.getInstance("MD5");
                        // A non-empty waveType is hashed before the file's bytes, so the result differs
                        // from the plain MD5 of the file.
                        if (waveType != null && waveType.length > 0)
                                digest.update(waveType);
                        final byte[] buffer = new byte[1024];
                        int nread;
                        // Only the nread bytes actually filled in each chunk are hashed.
                        while ((nread = fis.read(buffer)) != -1) {
                                digest.update(buffer, 0, nread);
                        }
                        final byte[] b = digest.digest();
                        for (int i = 0; i < b.length; i++)
                                sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
                        return sb.toString().toLowerCase();
                }
        }

}
