/*
 * Asks the manager for status and schedules empty message 0 on its handler one minute later.
 */
package app.device;

public class PollTask2 implements Runnable {
    public final ConnectionManager manager;

    public PollTask2(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.requestStatus();
        manager.handler.sendEmptyMessageDelayed(0, 60000L);
    }
}
