/*
 * Each run adds one to the owner's heartCount and calls onPortReady on the run where it reaches
 * heartTimeoutCnt; after that, runs stop counting.
 */
package port;

public class CompletionWatcher implements Runnable {

    public final BaseBleSlavePort owner;

    public CompletionWatcher(BaseBleSlavePort owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.heartCount.get() < owner.heartTimeoutCnt &&
                owner.heartCount.incrementAndGet() == owner.heartTimeoutCnt) {
            owner.onPortReady();
        }
    }
}
