/*
 * Checks the full, short and body encodings of a burn frame for the bus-activation command, and
 * that replies in each form decode to the same command, code and value.
 */
package talsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.command.ActivateBusCommand;
import app.frame.Frame;
import app.frame.Reply;
import app.util.ByteUtils;
import app.util.Checksum;
import org.junit.Test;

public class BurnFrameTest {

    /**
     * Appends the two-byte checksum of covered, which may be only a part of bytes.
     */
    private static byte[] withCrc(byte[] bytes, byte[] covered) {
        return ByteUtils.concat(bytes, ByteUtils.shortToBytes(Checksum.compute(covered, covered.length)));
    }

    @Test
    public void requestInItsThreeForms() {
        BurnFrame frame = new ActivateBusCommand(0x11).getFrame();
        byte[] payload = {0, 1};
        byte[] raw = {0x11, (byte) 0xFF, 0, 1, 0, 2, 0, 1};
        assertArrayEquals(withCrc(raw, raw), frame.encodeFrame());
        // The short form leaves out the 0xFF and the zero after it, and the body form also drops
        // the 0x11; both checksum only the payload 0,1.
        assertArrayEquals(withCrc(new byte[]{0x11, 1, 0, 2, 0, 1}, payload), frame.encodeShortFrame());
        assertArrayEquals(withCrc(new byte[]{1, 0, 2, 0, 1}, payload), frame.encodeBody());
    }

    @Test
    public void repliesGiveCommandAndResult() {
        byte[] result = {0, 7};
        byte[] longReply = withCrc(new byte[]{0x11, (byte) 0xFF, (byte) 0x80, 1, 0, 2, 0, 7}, result);
        byte[] shortReply = {(byte) 0x81, 0, 2, 0, 7};
        byte[] bodyReply = withCrc(new byte[]{(byte) 0x81, 0, 4, 0, 7}, result);
        // The boolean picks the long or short layout; the short reply carries no checksum.
        for (Frame frame : new Frame[]{new Frame(false, longReply), new Frame(true, shortReply), new Frame(bodyReply)}) {
            assertEquals(BurnCommand.ACTIVATE_BUS, frame.getInfo());
            assertEquals(0, frame.getCode());
            Reply reply = new Reply();
            reply.parse(frame);
            assertEquals(7, reply.getValue());
        }
        // A long reply with 9 where 2 stood, and no checksum, gives code -1.
        assertEquals(-1, new Frame(false, new byte[]{0x11, (byte) 0xFF, (byte) 0x80, 1, 0, 9, 0, 7}).getCode());
    }
}
