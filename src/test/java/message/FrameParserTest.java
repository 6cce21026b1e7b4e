/*
 * Checks FrameParser on encoded frames. A frame split across two reads waits until it is complete,
 * and bytes past a complete frame stay in leftover for the next parse. A frame with one bit
 * changed is refused, and an AnyResponse built from a parsed request reads back as the response
 * type with its payload.
 */
package message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.protocol2.CommandType;
import app.protocol2.Endpoint;
import app.protocol2.Frame;
import app.util.ByteUtils;
import java.util.Arrays;
import org.junit.Test;
import raldenia.AnyResponse;

public class FrameParserTest {
    private static byte[] wire(CommandType type, byte[] payload) {
        Frame frame = new Frame();
        // Every frame here passes null as the first argument and uses the first Endpoint constant;
        // the command code is the type's code narrowed to short.
        frame.prepare(null, (short) type.getCode(), payload, Endpoint.values()[0]);
        return frame.encode(7);
    }

    @Test
    public void splitAndStuckFramesComeOutOneAtATime() {
        byte[] first = wire(CommandType.CONNECT_SEND, new byte[]{(byte) 0xFE, 1});
        byte[] second = wire(CommandType.HEARTBEAT_SEND, new byte[]{2});
        FrameParser parser = new FrameParser();
        // Five bytes are not a whole frame, so nothing valid comes out yet; the parser has to keep
        // them, since the next call completes this frame.
        assertFalse(parser.parse(Arrays.copyOfRange(first, 0, 5)).isValid());
        Message2 message = parser.parse(ByteUtils.concat(Arrays.copyOfRange(first, 5, first.length), second));
        assertTrue(message.isValid());
        assertEquals(CommandType.CONNECT_SEND, message.getType());
        assertArrayEquals(new byte[]{(byte) 0xFE, 1}, message.getPayload());
        // The second frame came in the same chunk; it is held whole in leftover rather than
        // decoded, so the caller must parse again to get it.
        assertArrayEquals(second, parser.leftover);
        message = parser.parse(parser.leftover);
        assertEquals(CommandType.HEARTBEAT_SEND, message.getType());
        assertEquals(0, parser.leftover.length);
    }

    @Test
    public void badChecksumIsRejectedAndReplyAnswersWithTheResponseCode() {
        byte[] request = wire(CommandType.QUERY_SEND, new byte[]{5, 6});
        byte[] broken = request.clone();
        // Flipping one bit near the end of an otherwise good frame must make the parse fail; the
        // same parser then accepts the intact request.
        broken[broken.length - 4] ^= 0x01;
        FrameParser parser = new FrameParser();
        assertFalse(parser.parse(broken).isValid());
        Message2 message = parser.parse(request);
        byte[] reply = new AnyResponse(new byte[]{0, 0}, message.getFrame()).getFrame().encode(9);
        Message2 answer = new FrameParser().parse(reply);
        assertTrue(answer.isValid());
        assertEquals(CommandType.QUERY_RESPONSE, answer.getType());
        assertArrayEquals(new byte[]{0, 0}, answer.getPayload());
    }
}
