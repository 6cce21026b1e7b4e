/*
 * Static helpers that move numbers between big-endian byte arrays and primitives, and bytes
 * between arrays and hexadecimal strings. The hex decoders reject odd-length input and non-hex
 * characters with IllegalArgumentException. The encoders write two digits per byte: lowercase for
 * a single byte, uppercase for a whole array.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ByteUtils {

        public static int bytesToInt(final byte[] data) {
                final int numBytes = data.length;
                // Offsets the shifts so the last byte lands in the lowest eight bits; for {0x01,
                // 0x02} the shifts are 8 and 0, giving 258.
                final int last = 4 - numBytes;
                int value = 0;
                for (int i = 0; i < numBytes; i++) {
                        value += (data[i] & 0xFF) << (8 * (3 - i - last));
                }
                return value;
        }

        public static long bytesToLong(final byte[] data) {
                return bytesToLongOrdered(data, false);
        }

        /**
         * With reverse set, the bytes are read least significant first from a copy, leaving the
         * caller's array unchanged; bytesToLong passes false, so the first byte is the most
         * significant.
         */
        private static long bytesToLongOrdered(final byte[] originalData, final boolean reverse) {
                final int numBytes = originalData.length;
                final byte[] data;
                if (reverse) {
                        data = new byte[numBytes];
                        for (int i = 0; i < numBytes; i++) {
                                data[i] = originalData[numBytes - 1 - i];
                        }
                } else {
                        data = originalData;
                }
                long value = 0;
                for (int i = 0; i < data.length; i++) {
                        value += (long) (data[i] & 0xFF) << (8 * (data.length - 1 - i));
                }
                return value;
        }

        public static short bytesToShort(final byte[] data) {
                // Keeps only the low 16 bits of the int value, so {0x12, 0x34} becomes 0x1234.
                return (short) bytesToInt(data);
        }

        public static String byteToHex(final byte num) {
                final char[] hexDigits = new char[2];
                // Masking after the shift removes sign extension: (byte) 0xAB shifted right gives
                // 0xFFFFFFFA, masked to 0xA, so the result is "ab".
                hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
                hexDigits[1] = Character.forDigit((num & 0xF), 16);
                return new String(hexDigits);
        }

        public static String byteToHexUpper(final byte num) {
                return byteToHex(num).toUpperCase();
        }

        /**
         * concatenate a set of byte arrays into a single byte array.
         * 
         * @param arrays array of byte arrays to concatenate
         * @return concatenated array
         */
        public static byte[] concat(final byte[]... arrays) {
                // Total length is summed before copying; null elements count as zero and are
                // skipped in the copy, and later arrays keep their order.
                final byte[] b = new byte[Arrays.stream(arrays).filter(Objects::nonNull).mapToInt(ByteUtils::lengthOf)
                                .sum()];
                if (arrays != null) {

                        int pos = 0;
                        for (final byte[] array : arrays) {
                                if (array != null) {
                                        System.arraycopy(array, 0, b, pos, array.length);
                                        pos += array.length;
                                }
                        }
                }
                return b;
        }

        public static String bytesToHex(final byte[] bytes) {

                final StringBuilder hexBuilder = new StringBuilder();

                for (final byte b : bytes) {
                        hexBuilder.append(byteToHex(b));
                }

                // Unlike byteToHex, the whole string is uppercased; an empty array gives an empty
                // string.
                return hexBuilder.toString().toUpperCase();
        }

        public static byte[] hexToBytes(final String hexString) {
                if (hexString.length() % 2 == 1) {
                        throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
                }

                final byte[] bytes = new byte[hexString.length() / 2];

                for (int i = 0; i < hexString.length(); i += 2) {
                        // Each two-character slice becomes one byte, so "0aFF" yields {0x0A,
                        // (byte) 0xFF}.
                        bytes[i / 2] = hexPairToByte(hexString.substring(i, i + 2));
                }
                return bytes;
        }

        /**
         * Only the first two characters are read, and the first digit goes into the upper nibble.
         */
        public static byte hexPairToByte(final String hexString) {
                final int firstDigit = hexDigitValue(hexString.charAt(0));
                final int lastDigit = hexDigitValue(hexString.charAt(1));

                return (byte) ((firstDigit << 4) | lastDigit);
        }

        public static byte[] intToBytes(final int i) {
                final byte[] result = new byte[4];

                // Most significant byte first: 258 becomes {0, 0, 1, 2}.
                result[0] = (byte) (i >> 24);
                result[1] = (byte) (i >> 16);
                result[2] = (byte) (i >> 8);
                result[3] = (byte) i;

                return result;

        }

        private static int lengthOf(final byte[] array) {
                return array.length;
        }

        public static byte[] reverse(final byte[] array) {
                final byte[] reversed = new byte[array.length];
                // The indices meet in the middle; for an odd length the centre element is written
                // twice with the same value, and the input is left unchanged.
                for (int i = 0, j = array.length - 1; i <= j; i++, j--) {
                        reversed[i] = array[j];
                        reversed[j] = array[i];
                }
                return reversed;
        }

        /**
         * Only the low 16 bits of the int are kept, so 0x12345 gives {0x23, 0x45}.
         */
        public static byte[] shortToBytes(final int s) {
                final byte[] result = new byte[2];

                result[0] = (byte) (s >> 8);
                result[1] = (byte) s;

                return result;

        }

        public static byte[] toByteArray(final List<Byte> bytes) {
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                for (final byte b : bytes) {
                        output.write(b);
                }
                return output.toByteArray();
        }

        private static int digitValue(final char hexChar, final int radix) {
                final int value = Character.digit(hexChar, radix);
                // Character.digit returns -1 for a character that is not a digit in the radix;
                // that case becomes an IllegalArgumentException naming the character.
                if (value == -1) {
                        throw new IllegalArgumentException("Invalid Hexadecimal Character: " + hexChar);
                }
                return value;
        }

        private static int hexDigitValue(final char hexChar) {
                return digitValue(hexChar, 16);
        }
}
