package app.device;

public class ResetTask implements java.lang.Runnable {

    public final ConnectionManager controller;

    public ResetTask(ConnectionManager deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void run() {
        // Cancels a queued message 5 and zeroes pingCount before the ping retry, so retrying
        // starts over.
        if (this.controller.handler.hasMessages(5)) {
            this.controller.handler.removeMessages(5);
        }
        this.controller.pingCount = 0;
        this.controller.requestRetryPing();
    }
}
