/*
 * Checks the CRC of the nine digits and the order in which shortToBytes writes it into the two
 * trailing slots.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChecksumTest {
    @Test
    public void modbusCrcGoesOnTheWireLowByteFirst() {
        byte[] data = "123456789??".getBytes();
        short crc = Checksum.compute(data, 9);
        assertEquals((short) 0x374B, crc);
        data[9] = ByteUtils.shortToBytes(crc)[0];
        data[10] = ByteUtils.shortToBytes(crc)[1];
        assertEquals(0x37, data[9]);
    }
}
