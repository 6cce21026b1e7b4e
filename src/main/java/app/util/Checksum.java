package app.util;

/**
 * CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF) over the first {@code length} bytes. The
 * value comes back byte-swapped, so that writing it big-endian (ByteUtils.shortToBytes, and
 * BasePort.readCrc when reading) puts the CRC on the wire low byte first, as MODBUS does:
 * "123456789" gives 0x374B, sent as 37 4B.
 */
public class Checksum {
    public static short compute(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) (((crc & 0xFF) << 8) | (crc >>> 8));
    }
}
