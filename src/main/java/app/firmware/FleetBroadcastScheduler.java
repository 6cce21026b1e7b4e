/*
 * Keeps one shared scheduler that runs CacheTask runnables repeatedly with a fixed delay between
 * runs. Each task's future is held in a map under the task's key, so that key can later be
 * cancelled or replaced. scheduleTask refuses a key that is already present, so rescheduleTask
 * cancels first and then schedules.
 */
package app.firmware;

import model.CacheTask;
import app.support.LogUtil;
import app.support.NamedThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class FleetBroadcastScheduler {
    public static volatile FleetBroadcastScheduler instance;

    public ScheduledThreadPoolExecutor executor;

    public Map<String, ScheduledFuture> futures;

    public FleetBroadcastScheduler() {
        futures = new ConcurrentHashMap<>();
        // Threads come from NamedThreadFactory. A rejected submission makes the executor drop its
        // oldest queued task and retry, instead of throwing.
        executor = new ScheduledThreadPoolExecutor(
                0,
                new NamedThreadFactory("FleetDataBroadCastThread"),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    public static FleetBroadcastScheduler getInstance() {
        if (null == instance) {
            synchronized (FleetBroadcastScheduler.class) {
                if (null == instance) {
                    instance = new FleetBroadcastScheduler();
                }
            }
        }
        return instance;
    }

    public boolean cancelTask(String id) {
        ScheduledFuture fu = futures.get(id);
        if (null == fu) {
            int logLevel = LogUtil.logCount;
            return false;
        }
        // cancel(true) also interrupts a run in progress. Removing the entry lets the same key be
        // scheduled again.
        fu.cancel(true);
        futures.remove(id);
        return true;
    }

    /**
     * Synchronized so the lookup and the put cannot interleave between two scheduleTask calls for
     * the same key.
     */
    public synchronized boolean scheduleTask(CacheTask task) {
        ScheduledFuture fu = futures.get(task.key);
        if (null != fu) {
            int logLevel = LogUtil.logCount;
            return false;
        }
        fu = (RunnableScheduledFuture) executor.scheduleWithFixedDelay(task.runnable,
                task.initialDelay, task.period, task.unit);

        futures.put(task.key, fu);
        return true;
    }

    public boolean rescheduleTask(CacheTask task) {
        cancelTask(task.key);
        scheduleTask(task);
        return true;
    }
}
