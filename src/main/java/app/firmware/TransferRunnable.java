/*
 * When run, calls changeBaudRate with 4 and then sendHandshake on the given FireManager, in that
 * order.
 */
package app.firmware;

public class TransferRunnable implements Runnable {
	public final FireManager manager;

	public TransferRunnable(FireManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.changeBaudRate(4);
		manager.sendHandshake();
	}
}
