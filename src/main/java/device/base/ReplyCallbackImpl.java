package device.base;

import app.protocol2.Frame;

/**
 * The listener BasePort hands to BaseDevice.onEvent for a query with parameters: onReply answers
 * the requester's frame on its port; a device with no answer replies on port and frame itself.
 */
public abstract class ReplyCallbackImpl implements BaseDevice.Listener {
    public final BasePort port;
    public final Frame frame;

    public ReplyCallbackImpl(BasePort port, Frame frame) {
        this.port = port;
        this.frame = frame;
    }
}
