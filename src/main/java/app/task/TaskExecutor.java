package app.task;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.device.ErrorLogger;
import state.AppState;

public class TaskExecutor {

    public static TaskExecutor instance = null;

    /**
     * Lazily created shared instance. shutdown clears it, so the next call builds a new pool.
     */
    public static TaskExecutor getInstance() {
        synchronized (TaskExecutor.class) {
            TaskExecutor current = instance;
            if (current == null) {
                current = new TaskExecutor();
                instance = current;
            }
            return current;
        }
    }

    public static int maxThreads = Integer.MAX_VALUE;

    public static long keepAliveSeconds = 120;

    public ThreadPoolExecutor executor = null;

    public TaskExecutor() {
        int cpus = availableCores();

        // Core size is cpus / 2 + 2, capped at 5. For example, 2 cpus give 3 and 8 cpus give 6,
        // capped to 5. The priority queue is unbounded, so the pool never grows past the core
        // size. Queued tasks must be Comparable, which Prioritized guarantees.
        int maxCount = cpus / 2 + 2;
        if (maxCount > 5) {
            maxCount = 5;
        }
        // This class does support priorities with the use of PriorityBlockingQueue
        executor = new ThreadPoolExecutor(maxCount, maxThreads, keepAliveSeconds,
                TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        executor.setThreadFactory(new NamedThreadFactory());
    }

    /**
     * Counts the CPU devices listed under /sys/devices/system/cpu/, or returns 2 on failure.
     */
    public int availableCores() {
        try {
            // Private Class to display only CPU devices in the directory listing
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // Check if filename is "cpu", followed by a single digit number
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "TaskExecutor");
        }
        return 2;
    }

    public void execute(final Prioritized task) {
        try {
            // Once the app is stopped, new tasks are dropped without running.
            if (AppState.stopped)
                return;
            executor.execute(task);
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "TaskExecutor");
        }
    }

    public void shutdown() {
        try {
            // Interrupts running tasks and discards queued ones.
            executor.shutdownNow();
            instance = null;
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "TaskExecutor");
        }
    }
}
