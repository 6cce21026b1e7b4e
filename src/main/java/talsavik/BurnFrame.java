/*
 * Builds and reads burn-protocol frames: assign sets code, command and payload, then encodeBody,
 * encodeFrame or encodeShortFrame lays them out with a trailing checksum, while parse and
 * parseBody fill the same fields from received bytes. encodeFrame checksums header plus payload;
 * the other two checksum only the payload.
 */
package talsavik;

import app.util.ByteUtils;
import app.util.Checksum;

import java.util.Arrays;

/**
 * @description: 烧录Frame
 */
public class BurnFrame {

    // 包头
    private int code;
    // 响应指令
    private BurnCommand command;
    // 包体
    private byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    public byte[] encodeBody() {
        byte[] body = new byte[3 + payload.length];
        // Only element 1 of the encoded command is kept, so the command occupies one byte.
        body[0] = ByteUtils.shortToBytes((short) command.getCode())[1];
        byte[] lengths = ByteUtils.shortToBytes(payload.length);
        body[1] = lengths[0];
        body[2] = lengths[1];

        System.arraycopy(payload, 0, body, 3, payload.length);

        byte[] crcArr = ByteUtils.shortToBytes((short) Checksum.compute(payload, payload.length));
        return ByteUtils.concat(body, crcArr);
    }

    public BurnCommand getCommand() {
        return command;
    }

    public int getCode() {
        return code;
    }

    /**
     * <pre>
     *     code（1byte） + 0xFF（1byte） + frameId（2byte） + payloadLength（2byte） + [ data（nbyte） + crc16（2byte） ]
     * </pre>
     */
    public byte[] encodeFrame() {
        // Six header bytes precede the payload: a 4-byte payload gives a 10-byte frame before the
        // checksum is appended.
        int frameLength = payload.length + 6;
        byte[] frame = new byte[frameLength];

        frame[0] = (byte) code;
        frame[1] = (byte) 0xFF;
        byte[] frameIdArr = ByteUtils.shortToBytes((short) command.getCode());
        frame[2] = frameIdArr[0];
        frame[3] = frameIdArr[1];
        byte[] payloadLengthArr = ByteUtils.shortToBytes(payload.length);
        frame[4] = payloadLengthArr[0];
        frame[5] = payloadLengthArr[1];
        System.arraycopy(payload, 0, frame, 6, payload.length);
        // The checksum covers header and payload, so it must follow every write above.
        byte[] crcArr = ByteUtils.shortToBytes((short) Checksum.compute(frame, frameLength));
        return ByteUtils.concat(frame, crcArr);
    }

    /**
     * <pre>
     *     code（1byte） + frameId(1byte) + payloadLength（2byte） + [ data（nbyte） + crc16（2byte） ]
     * </pre>
     */
    public byte[] encodeShortFrame() {
        int frameLength = payload.length + 3 + 1;
        byte[] shortFrame = new byte[frameLength];
        shortFrame[0] = (byte) code;
        byte[] commandArr = ByteUtils.shortToBytes((short) command.getCode());
        shortFrame[1] = commandArr[1];
        byte[] payloadLengthArr = ByteUtils.shortToBytes(payload.length);
        shortFrame[2] = payloadLengthArr[0];
        shortFrame[3] = payloadLengthArr[1];
        System.arraycopy(payload, 0, shortFrame, 4, this.payload.length);

        byte[] crcArr = ByteUtils.shortToBytes((short) Checksum.compute(payload, payload.length));
        return ByteUtils.concat(shortFrame, crcArr);
    }


    /**
     * Must run before any encoder, since they dereference command and payload; data is stored by
     * reference.
     */
    public void assign(BurnCommand command, int code, byte[] data) {
        this.code = code;
        this.command = command;
        this.payload = data;
    }

    public void parse(boolean isShort, byte[] data) {

        if (isShort) {
            // Too-short or inconsistent input returns without changing any field.
            if (data.length < 3) return;
            int len = ByteUtils.bytesToInt(new byte[]{data[1], data[2]});
            if (len < 0 || len > data.length - 3) return;
            // The first byte is signed: 0x84 gives (-124 - 0x80) & 0xFF = 4, START_BURN, while
            // 0x05 gives 0x85, UNKNOWN. The code field is left as it was.
            this.command = BurnCommand.fromCode((data[0] - 0x80) & 0xFF);
            byte[] payload = new byte[len];
            System.arraycopy(data, 3, payload, 0, len);
            this.payload = payload;

        } else {
            if (data.length < 6) return;
            int bodyLength = ByteUtils.bytesToInt(new byte[]{data[4], data[5]});

            // Length must be 6 header bytes, the body and 2 trailing bytes, e.g. a 4-byte body
            // needs exactly 12 bytes.
            if (bodyLength != data.length - 8) return;

            this.code = data[0];


            int codeInt = ByteUtils.bytesToInt(new byte[]{data[2], data[3]});
            // A frame-id of 0x8005 yields 5, SEND_DATA.
            this.command = BurnCommand.fromCode(codeInt - 0x8000);
            this.payload = Arrays.copyOfRange(data, 6, data.length - 2);
        }
    }

    public void parseBody(byte[] data) {
        if (data.length < 3) return;
        int len = ByteUtils.bytesToInt(new byte[]{data[1], data[2]});
        // Here the length counts the payload plus two trailing bytes: len 6 copies a 4-byte
        // payload from index 3.
        if (len < 2 || len - 2 > data.length - 3) return;
        this.command = BurnCommand.fromCode((data[0] - 0x80) & 0xFF);
        byte[] payload = new byte[len - 2];
        System.arraycopy(data, 3, payload, 0, len - 2);
        this.payload = payload;
    }
}
