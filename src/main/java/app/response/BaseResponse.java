package app.response;

import app.protocol2.CommandType;
import app.protocol2.Frame;

/**
 * A reply to an app-protocol request: the request's frame with the reply's command and body.
 * Without a type the reply takes the request's code plus one (see CommandType).
 */
public abstract class BaseResponse {
    protected final String name;
    private final Frame origin;
    private final CommandType type;

    public BaseResponse(String name, Frame origin, CommandType type) {
        this.name = name;
        this.origin = origin;
        this.type = type;
    }

    public abstract byte[] toBytes();

    public Frame getFrame() {
        Frame frame = origin.copy();
        frame.setCommand((short) (type != null ? type.getCode() : origin.getCommand() + 1));
        frame.setPayload(toBytes());
        return frame;
    }
}
