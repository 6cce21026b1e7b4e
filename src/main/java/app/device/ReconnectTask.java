/*
 * While the ConnectionManager reports connected, each run cancels its pending timeout, resets
 * pollCount to zero and requests a retry poll.
 */
package app.device;

/**
 * 重连任务：启用重连时，先断开旧连接，清零计数后重新发起连接。
 */
public class ReconnectTask implements Runnable {
    public final ConnectionManager cache;
    public ReconnectTask(ConnectionManager cache) {
        this.cache = cache;
    }
    @Override
    public void run() {
        if (cache.connected) {
            cache.cancelPendingTimeout();
            cache.pollCount = 0;
            cache.requestRetryPoll();
        }
    }
}
