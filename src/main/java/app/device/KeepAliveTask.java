/*
 * Requests the manager's status, then queues message 0 on its handler to arrive sixty seconds
 * later.
 */
package app.device;

public class KeepAliveTask implements Runnable {
    public final ConnectionManager manager;

    public KeepAliveTask(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.requestStatus();
        manager.handler.sendEmptyMessageDelayed(0, 60000L);
    }
}
