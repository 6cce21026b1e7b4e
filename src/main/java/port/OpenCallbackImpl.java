package port;

/**
 * The callback BaseBleSlavePort.init hands to openWithBaud once the module answers at the second
 * baud rate: when the module has taken the new rate, or gave no answer to the change, the port
 * is opened again at the first rate (reopen).
 */
public abstract class OpenCallbackImpl implements BaseBleSlavePort.OpenCallback {
    public final BaseBleSlavePort owner;

    public OpenCallbackImpl(BaseBleSlavePort owner) {
        this.owner = owner;
    }

    public abstract void reopen();

    @Override
    public void onSuccess() {
        reopen();
    }

    @Override
    public void onFailed() {
        reopen();
    }
}
