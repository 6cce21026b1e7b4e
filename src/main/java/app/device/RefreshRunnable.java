/*
 * Runnable whose run calls requestStatus on the ConnectionManager passed to its constructor.
 */
package app.device;

public class RefreshRunnable implements Runnable{
    public final ConnectionManager owner;
    public RefreshRunnable(ConnectionManager o) {
        this.owner = o;
    }
    @Override
    public void run() {
        owner.requestStatus();
    }

}
