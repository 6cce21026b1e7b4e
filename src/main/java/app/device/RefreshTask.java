/*
 * Runnable with the same two steps in order: ask the controller for status, then queue empty
 * message 0 on its handler 60000 ms later.
 */
package app.device;

public class RefreshTask implements Runnable {
    public final ConnectionManager controller;

    public RefreshTask(ConnectionManager controller) {
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.controller.requestStatus();
        this.controller.handler.sendEmptyMessageDelayed(0, 60000L);
    }
}
