/*
 * Ages each retry counter of a BleDeviceHandler by one per run and, once a key's count reaches 5,
 * removes that key's data chunks and its counter.
 */
package app.device;

import java.util.AbstractMap;

public class ExpiryTask2 implements Runnable {

    public final BleDeviceHandler handler;

    public ExpiryTask2(BleDeviceHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        BleDeviceHandler handler = this.handler;
        for (String s : ((AbstractMap<String, ?>) handler.retryCounts).keySet()) {
            if (handler.retryCounts.get(s).incrementAndGet() >= 5) {
                handler.dataChunks.remove(s);
                handler.retryCounts.remove(s);
            }
        }
    }
}
