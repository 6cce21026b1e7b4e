package message;

import app.protocol2.CommandType;
import app.protocol2.Frame;

/** One app-protocol frame taken from the byte stream by FrameParser; invalid until a whole frame checked out. */
public class Message2 {
    private final Frame frame;
    private final boolean valid;

    public Message2(Frame frame, boolean valid) {
        this.frame = frame;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public Frame getFrame() {
        return frame;
    }

    public CommandType getType() {
        return CommandType.fromCode(frame.getCommand());
    }

    public byte[] getPayload() {
        return frame.getPayload();
    }
}
