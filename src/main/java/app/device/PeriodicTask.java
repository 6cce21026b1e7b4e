/*
 * Asks the connection manager for status, then posts message 0 to its handler for sixty seconds
 * later.
 */
package app.device;

public class PeriodicTask implements Runnable {
    public final ConnectionManager target;

    public PeriodicTask(ConnectionManager connectionController) {
        this.target = connectionController;
    }

    @Override
    public void run() {
        this.target.requestStatus();
        this.target.handler.sendEmptyMessageDelayed(0, 60000);
    }
}
