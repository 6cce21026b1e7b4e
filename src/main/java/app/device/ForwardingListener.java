package app.device;

import app.ixrotro.CanPort;

public class ForwardingListener implements ConnectionManager.ConnectionListener {
    public final CanPort controller;
    public final ConnectionManager service;

    public ForwardingListener(ConnectionManager connectionManager, CanPort controller) {
        this.service = connectionManager;
        this.controller = controller;
    }

    @Override
    public void onComplete() {
        this.service.startConfigTask();
        this.controller.startDetectTask();
    }
}
