/*
 * When onComplete is called, it starts the manager's config task and then the CAN port's detect
 * task, in that order.
 */
package app.device;

import app.ixrotro.CanPort;

public class SessionCallback implements McuConfigModule.Callback {
    public final McuConfigModule manager;
    public final CanPort device;

    public SessionCallback(McuConfigModule manager, CanPort device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void onComplete() {
        this.manager.startConfigTask();
        this.device.startDetectTask();
    }
}
