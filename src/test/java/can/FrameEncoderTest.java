/*
 * Checks the MCU frame layout FrameEncoder writes, and that stripping the header and decoding a
 * frame as CanPort receives it gives the body back.
 */
package can;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.ByteUtils;
import org.junit.Test;

public class FrameEncoderTest {
    @Test
    public void mcuFrameEscapesMarkersAndDecodesAsCanPortReadsIt() {
        byte[] body = {(byte) 0xF6, 2, (byte) 0xF5, 7};
        FrameEncoder encoder = new FrameEncoder();
        byte[] wire = encoder.encode(body);
        // F6, a two-byte length of 6, then the body with F6 sent as F5 1 and F5 as F5 0.
        assertArrayEquals(new byte[]{(byte) 0xF6, 0, 6, (byte) 0xF5, 1, 2, (byte) 0xF5, 0, 7}, wire);
        // CanPort closes a frame once the escaped body reaches the length field, then appends F6.
        assertEquals(ByteUtils.bytesToShort(new byte[]{wire[1], wire[2]}), wire.length - 3);
        byte[] received = ByteUtils.concat(wire, new byte[]{(byte) 0xF6});
        assertArrayEquals(body, encoder.decode(encoder.stripHeader(received, 1)));
    }
}
