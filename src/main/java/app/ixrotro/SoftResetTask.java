/*
 * Posted after the soft reset that ends a baud change, it reports success to the port's stored
 * baud callback.
 */
package app.ixrotro;

import port.OpenCallbackImpl;

public class SoftResetTask implements Runnable {

    public final TiBleSlavePort port;

    public SoftResetTask(TiBleSlavePort port) {
        this.port = port;

    }

    @Override
    public void run() {
        // The cast requires the stored callback to be an OpenCallbackImpl.
        if (port.baudListener != null) {
            ((OpenCallbackImpl) this.port.baudListener).onSuccess();
        }
    }
}
