package can;

import app.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Serial framing to the CAN MCU on /dev/ttyS3: start byte F6, the 2-byte length of the escaped
 * body, the body. Inside length and body F6 travels as F5 01 and F5 as F5 00 (CanPort.readFrame
 * undoes this and counts the body by the length).
 */
public class FrameEncoder {
    private static final byte START = (byte) 0xF6;
    private static final byte ESCAPE = (byte) 0xF5;

    public byte[] encode(byte[] data) {
        byte[] body = escape(data);
        return ByteUtils.concat(new byte[]{START}, escape(ByteUtils.shortToBytes(body.length)), body);
    }

    /** Drops the first count bytes (the start byte) of a received frame. */
    public byte[] stripHeader(byte[] frame, int count) {
        return Arrays.copyOfRange(frame, count, frame.length);
    }

    /** Length and body of a received frame (start byte stripped, end marker optional) back to the body. */
    public byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = data.length > 0 && data[data.length - 1] == START ? data.length - 1 : data.length;
        for (int i = 0; i < end; i++) {
            if (data[i] == ESCAPE && i + 1 < end && (data[i + 1] == 0x01 || data[i + 1] == 0x00)) {
                out.write(data[++i] == 0x01 ? START : ESCAPE);
            } else {
                out.write(data[i]);
            }
        }
        byte[] plain = out.toByteArray();
        return Arrays.copyOfRange(plain, Math.min(2, plain.length), plain.length);
    }

    private static byte[] escape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            if (b == START || b == ESCAPE) {
                out.write(ESCAPE);
                out.write(b == START ? 0x01 : 0x00);
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }
}
