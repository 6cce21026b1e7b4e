/*
 * Feeds one start frame and two follow-up frames to PacketAssembler and checks that the callback
 * gets the whole packet only once it is complete, and that no buffer is left under key 3.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketAssemblerTest {

    @Test
    public void reassemblesCanMultiFramePacket() {
        byte[][] got = new byte[1][];
        // First frame: total length 10 in bytes 1-2, so the packet has 15 bytes.
        PacketAssembler.startBuffer((byte) 0x13, new byte[]{0x10, 0, 10, 1, 2, 3, 4, 5});
        PacketAssembler.appendBuffer((byte) 0x03, new byte[]{0x20, 0, 0, 6, 7, 8, 9, 10}, b -> got[0] = b);
        assertNull("not complete after the first follow-up frame", got[0]);
        // Follow-ups add their bytes from index 3 on, cut at the packet length: 8 + 5 + 2 = 15, so
        // bytes 13 to 15 are left out.
        PacketAssembler.appendBuffer((byte) 0x03, new byte[]{0x20, 0, 1, 11, 12, 13, 14, 15}, b -> got[0] = b);
        assertArrayEquals(new byte[]{0x10, 0, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, got[0]);
        assertNull(PacketAssembler.buffers.get((byte) 3));
    }
}
