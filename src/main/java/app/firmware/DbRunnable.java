/*
 * Runs requestDeviceTree on the given FireManager, on whatever thread executes it.
 */
package app.firmware;

public class DbRunnable implements Runnable {
	public final FireManager manager;

	public DbRunnable(FireManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.requestDeviceTree();
	}
}
