package app.task;

import app.protocol2.Frame;
import device.base.BasePort;

/** A request waiting for a device's answer: the command code, and the port and frame to reply to. */
public class ControlTask {
    public int code;
    public BasePort port;
    public Frame context;
}
