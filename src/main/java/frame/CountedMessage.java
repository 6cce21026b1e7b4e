package frame;

import listener.SegmentListener;
import response.Response;

/**
 * A data-table reply under construction: the sub-command it answers and a status, 0 for success.
 * Subclasses give the payload, which they build only on success.
 */
public class CountedMessage {
    private final SegmentListener command;
    private int status;

    public CountedMessage(int status, SegmentListener command) {
        this.status = status;
        this.command = command;
    }

    /** The payload of the reply; empty here. */
    public byte[] emptyPayload() {
        return new byte[0];
    }

    /** True while the status is 0 (success). */
    public boolean isLast() {
        return status == 0;
    }

    public void setSequence(int status) {
        this.status = status;
    }

    public Response toPacket() {
        return new Response(command, status, emptyPayload());
    }
}
