package command;

import can.CanFrame;
import device.base.BaseDevice;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One outgoing command in a port's send queue: the bytes (or CAN frame) to write, the wait for a
 * reply, and the device and session that the reply belongs to. Lower delay is sent first; equal
 * delays keep their order of creation.
 */
public class CommandEntry implements Comparable<CommandEntry> {
    private static final AtomicLong sequence = new AtomicLong();
    private final long order = sequence.incrementAndGet();

    public byte[] data;
    public CanFrame frame;
    // The reply wait of an entry that sets none (the RS-485 polls): windowLarge's 300 ms.
    public int timeout = 300;
    public int delay;
    public BaseDevice device;
    public int sessionId;
    public byte[] sessionData;
    public boolean countRetry;
    public int deviceId;

    @Override
    public int compareTo(CommandEntry other) {
        if (delay != other.delay) {
            return Integer.compare(delay, other.delay);
        }
        return Long.compare(order, other.order);
    }
}
