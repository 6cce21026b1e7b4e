/*
 * Holds one data-table reply and lays it out as the bytes that FleetDataReply places after its own
 * 2-byte status.
 */
package response;

import listener.SegmentListener;

/** A built data-table reply: sub-command code, status and payload. */
public class Response {
    private final SegmentListener command;
    private final int status;
    private final byte[] payload;

    public Response(SegmentListener command, int status, byte[] payload) {
        this.command = command;
        this.status = status;
        this.payload = payload;
    }

    /** Layout: code8 | status8 | payload. */
    public byte[] getBytes() {
        byte[] bytes = new byte[2 + payload.length];
        bytes[0] = (byte) command.getCode();
        // Code and status are each cut to their low byte, so a status of 256 goes out as 0.
        bytes[1] = (byte) status;
        System.arraycopy(payload, 0, bytes, 2, payload.length);
        return bytes;
    }
}
