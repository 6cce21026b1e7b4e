/*
 * Each run sends a fixed 8-byte frame on the BleMasterPort registered as channel 6, clearing its
 * lastCmd first; it does nothing when the service or that channel is absent.
 */
package app.device;

import app.ixrotro.BleMasterPort;
import com.mibebex.mid.service.MainService;

public class HeartbeatTask implements Runnable {
    public HeartbeatTask(BleDeviceHandler bleDeviceHandler) {
    }

    @Override
    public void run() {
        byte[] heartbeat = {-16, 6, 18, 52, 86, 120, -102, -68};
        if (MainService.getInstance() != null && MainService.getInstance().getChannelPorts().containsKey(6)) {
            BleMasterPort port = (BleMasterPort) MainService.getInstance().getChannelPorts().get(6);
            port.lastCmd = "";
            port.sendBytes(heartbeat);
        }
    }
}
