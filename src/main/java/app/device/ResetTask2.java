/*
 * Cancels the owning DeviceSettings' pending handler message 2, zeroes retryCount, then calls
 * requestStatus to start over.
 */
package app.device;

public class ResetTask2 implements Runnable {
    public final DeviceSettings owner;

    public ResetTask2(DeviceSettings owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.handler.hasMessages(2)) {
            owner.handler.removeMessages(2);
        }
        owner.retryCount = 0;
        owner.requestStatus();
    }
}
