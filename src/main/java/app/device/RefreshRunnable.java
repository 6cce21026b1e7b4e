package app.device;

/**
 * Adapts a Refresher so refresh() runs wherever a Runnable is accepted.
 */
public class RefreshRunnable implements Runnable{
    public final Refresher owner;
    public RefreshRunnable(Refresher o) {
        this.owner = o;
    }
    @Override
    public void run() {
        owner.refresh();
    }

}
