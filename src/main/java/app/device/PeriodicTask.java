package app.device;

public class PeriodicTask implements Runnable {
    public final ConnectionController target;

    public PeriodicTask(ConnectionController connectionController) {
        this.target = connectionController;
    }

    @Override
    public void run() {
        this.target.onTick();
        this.target.handler.sendEmptyMessageDelayed(0, 60000);
    }
}
