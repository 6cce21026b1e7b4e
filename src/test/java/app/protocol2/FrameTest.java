/*
 * Checks that a link frame survives Frame's encode and decode with its command, timestamp and
 * payload intact, and that the wire bytes are bounded by 0xFE with none inside; it then unescapes
 * the wire itself and recomputes the trailing CRC.
 */
package app.protocol2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.ByteUtils;
import app.util.Checksum;
import app.util.EscapeCodec;
import java.util.Arrays;
import org.junit.Test;

public class FrameTest {
    @Test
    public void linkFrameRoundTripWithEscapesAndCrc() {
        // 0xFE and 0xFD are the two bytes the escaping rewrites, so this payload forces both
        // escapes.
        byte[] payload = {(byte) 0xFE, 1, (byte) 0xFD, 2};
        Frame frame = new Frame();
        frame.prepare(null, (short) 0x51, payload, Endpoint.values()[0]);
        byte[] wire = frame.encode(0x01020304);
        assertEquals((byte) 0xFE, wire[0]);
        assertEquals((byte) 0xFE, wire[wire.length - 1]);
        for (int i = 1; i < wire.length - 1; i++) {
            assertEquals(false, wire[i] == (byte) 0xFE);
        }
        Frame decoded = new Frame();
        decoded.decode(wire);
        assertEquals(0x51, decoded.getCommand());
        assertEquals(0x01020304, decoded.getTimestamp());
        assertArrayEquals(payload, decoded.getPayload());
        byte[] unescaped = EscapeCodec.unescapeBytes(wire, 1, wire.length - 1);
        // Drops the start marker, the two bytes after it and the end marker; the last two bytes
        // left are the CRC over the bytes before them.
        byte[] body = Arrays.copyOfRange(unescaped, 3, unescaped.length - 1);
        short crc = Checksum.compute(body, body.length - 2);
        assertArrayEquals(ByteUtils.shortToBytes(crc), Arrays.copyOfRange(body, body.length - 2, body.length));
    }
}
