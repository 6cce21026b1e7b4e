package device.base;

/**
 * A reply window of a device: size is how many milliseconds a port waits for the answer to a
 * command (BaseDevice.windowSmall and windowLarge).
 */
public class SlidingWindow {
    public final int start;
    public final int size;

    public SlidingWindow(int start, int size) {
        this.start = start;
        this.size = size;
    }
}
