package message;

import app.protocol2.Frame;
import app.protocol2.VerifyResult;
import app.util.ByteUtils;
import app.util.Checksum;
import app.util.EscapeCodec;

import java.util.Arrays;

/**
 * Takes app-protocol frames (FE, escaped length, escaped body, FE; see Frame.encode) out of the
 * bytes a port receives. A partial frame is kept until its end byte arrives; the bytes after one
 * whole frame are handed back in leftover, which the next parse call replaces.
 */
public class FrameParser {
    private static final byte MARK = (byte) 0xFE;
    // FE, two length bytes, the two bytes of the header length, two checksum bytes, FE
    private static final int MIN_FRAME = 7;
    public byte[] leftover = new byte[0];
    private byte[] pending = new byte[0];

    public Message2 parse(byte[] data) {
        leftover = new byte[0];
        byte[] buffer = ByteUtils.concat(pending, data);
        int start = indexOf(buffer, 0);
        while (start >= 0) {
            int end = indexOf(buffer, start + 1);
            if (end < 0) {
                pending = Arrays.copyOfRange(buffer, start, buffer.length);
                return new Message2(null, false);
            }
            if (end - start + 1 < MIN_FRAME) {
                // Two markers in a row: the first closed a frame that was lost, the second opens the next.
                start = end;
                continue;
            }
            pending = new byte[0];
            leftover = Arrays.copyOfRange(buffer, end + 1, buffer.length);
            byte[] raw = Arrays.copyOfRange(buffer, start, end + 1);
            Frame frame = new Frame();
            try {
                frame.decode(raw);
            } catch (RuntimeException e) {
                return new Message2(frame, false);
            }
            return new Message2(frame, verify(raw) == VerifyResult.DATA_VERIFY_SUCCESS);
        }
        pending = new byte[0];
        return new Message2(null, false);
    }

    private static int indexOf(byte[] buffer, int from) {
        for (int i = from; i < buffer.length; i++) {
            if (buffer[i] == MARK) {
                return i;
            }
        }
        return -1;
    }

    /** The length field counts the escaped body; the checksum covers the unescaped header and payload. */
    private static VerifyResult verify(byte[] raw) {
        byte[] frame = EscapeCodec.unescapeBytes(raw, 1, raw.length - 1);
        int lengthBytes = EscapeCodec.escapeBytes(Arrays.copyOfRange(frame, 1, 3), 0, 2).length;
        if (ByteUtils.bytesToShort(Arrays.copyOfRange(frame, 1, 3)) != raw.length - 2 - lengthBytes) {
            return VerifyResult.DATA_LENGTH_NO_MATCH;
        }
        short checksum = ByteUtils.bytesToShort(Arrays.copyOfRange(frame, frame.length - 3, frame.length - 1));
        byte[] body = Arrays.copyOfRange(frame, 3, frame.length - 3);
        if (Checksum.compute(body, body.length) != checksum) {
            return VerifyResult.DATA_CRC_NO_MATCH;
        }
        return VerifyResult.DATA_VERIFY_SUCCESS;
    }
}
