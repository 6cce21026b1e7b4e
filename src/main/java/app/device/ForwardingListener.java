/*
 * When the configuration module reports completion, this starts the module's config task and then
 * the CAN port's detect task, in that order.
 */
package app.device;

import app.ixrotro.CanPort;

public class ForwardingListener implements McuConfigModule.Callback {
    public final CanPort controller;
    public final McuConfigModule service;

    public ForwardingListener(McuConfigModule connectionManager, CanPort controller) {
        this.service = connectionManager;
        this.controller = controller;
    }

    @Override
    public void onComplete() {
        this.service.startConfigTask();
        this.controller.startDetectTask();
    }
}
