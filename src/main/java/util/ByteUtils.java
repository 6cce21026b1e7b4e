/*
 * Little-endian helpers for reading and writing fixed-size integers in byte arrays or from a
 * DataInput. Reads combine masked unsigned bytes with shifts, and arrays too short for the
 * requested span throw ArrayIndexOutOfBoundsException.
 */
package util;

import net.lingala.zip4j.exception.ZipException;

import java.io.DataInput;
import java.io.IOException;

public class ByteUtils {

    /**
     * Reads exactly 4 bytes into byteBlock[0..3] as a little-endian int, so 01 02 00 00 gives 513.
     * Any IOException, including end of input, is rethrown as ZipException.
     */
    public static int readLittleEndianInt(DataInput input, byte[] byteBlock) throws ZipException {
        try {
            input.readFully(byteBlock,0,4);
        }
        catch(IOException e){
            throw new ZipException(e);
        }

        int result = (0xFF & byteBlock[0]);
        result |= ((0xFF & (int) byteBlock[1]) << 8);
        result |= ((0xFF & (int) byteBlock[2]) << 16);
        result |= ((0xFF & (int) byteBlock[3]) << 24);
        return result;
    }

    /**
     * Stores intValue little-endian in bytes 0 to 3 and zeroes bytes 4 to 15, so the array needs
     * at least 16 bytes; 513 gives 01 02 00 00 followed by twelve zeros.
     */
    public static void writeIntHeader(byte[] byteBlock, int intValue){
        byteBlock[0] = (byte) intValue;
        byteBlock[1] = (byte) (intValue>>8);
        byteBlock[2] = (byte) (intValue>>16);
        byteBlock[3] = (byte) (intValue>>24);
        byteBlock[4] = 0;
        byteBlock[5] = 0;
        byteBlock[6] = 0;
        byteBlock[7] = 0;
        byteBlock[8] = 0;
        byteBlock[9] = 0;
        byteBlock[10] = 0;
        byteBlock[11] = 0;
        byteBlock[12] = 0;
        byteBlock[13] = 0;
        byteBlock[14] = 0;
        byteBlock[15] = 0;
    }

    /**
     * Decodes like readLittleEndianInt but from an array at offset; a top byte of 0x80 or more
     * gives a negative int.
     */
    public static int readInt(byte[] byteBlock, int offset) {
        int ret = (0xFF & byteBlock[offset]);
        ret |= ((0xFF & (int) byteBlock[offset+1]) << 8);
        ret |= ((0xFF & (int) byteBlock[offset+2]) << 16);
        ret |= ((0xFF & (int) byteBlock[offset+3]) << 24);
        return ret;
    }

    public static long readLong(byte[] byteBlock, int pos) {
        // Starts from the most significant byte at pos+7 and shifts left before adding each lower
        // byte, giving a little-endian 64-bit value.
        long ret = 0xFFL & byteBlock[pos+7];
        ret <<= 8L;
        ret |= 0xFFL & byteBlock[pos+6];
        ret <<= 8L;
        ret |= 0xFFL & byteBlock[pos+5];
        ret <<= 8L;
        ret |= 0xFFL & byteBlock[pos+4];
        ret <<= 8L;
        ret |= 0xFFL & byteBlock[pos+3];
        ret <<= 8L;
        ret |= 0xFFL & byteBlock[pos+2];
        ret <<= 8L;
        ret |= 0xFFL & byteBlock[pos+1];
        ret <<= 8L;
        ret |= 0xFFL & byteBlock[pos];
        return ret;
    }

    /**
     * Returns the two bytes as an unsigned value from 0 to 65535, so FF FF gives 65535 rather than
     * -1.
     */
    public static int readShort(byte[] byteBlock, int offset) {
        int ret = (0xFF & byteBlock[offset]);
        ret |= ((0xFF & (int) byteBlock[offset+1]) << 8);
        return ret;
    }

}
