package request;

import listener.SegmentListener;

import java.util.Arrays;

/** A fleet data-table request: code8 | payload. */
public class Request {
    private final SegmentListener command;
    private final byte[] payload;

    /** A strict request rejects a code that no SegmentListener carries; otherwise it is UNKNOWN. */
    public Request(byte[] bytes, boolean strict) {
        command = SegmentListener.fromCode(bytes[0] & 0xFF);
        if (strict && command == SegmentListener.UNKNOWN) {
            throw new IllegalArgumentException("unknown data table command " + bytes[0]);
        }
        payload = Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    public SegmentListener getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }
}
