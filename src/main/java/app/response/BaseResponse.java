package app.response;

import app.protocol2.CommandType;
import app.protocol2.Frame;

/**
 * A link reply to a request frame. Its frame keeps the request's header and token, carries the
 * reply's command (the given type, or the request's command + 1) and the body from toBytes().
 */
public abstract class BaseResponse {
    private final String name;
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

    @Override
    public String toString() {
        return name;
    }
}
