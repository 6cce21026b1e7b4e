/*
 * Creates non-daemon threads named by pool and thread number, all with one fixed priority.
 */
package app.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public static final AtomicInteger poolCounter = new AtomicInteger(1);

    public final AtomicInteger threadCounter = new AtomicInteger(1);

    public String namePrefix;

    public int priority;

    public NamedThreadFactory() {
        this(5);
    }

    public NamedThreadFactory(final int priority) {
        // Each factory takes the next number from the static counter, so the second factory built
        // names its threads fin-2-thread-1, fin-2-thread-2 and so on.
        this.namePrefix = "fin-" + poolCounter.getAndIncrement() + "-thread-";
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + threadCounter.getAndIncrement());
        if (thread.isDaemon())
            thread.setDaemon(false);
        // The default 5 equals Thread.NORM_PRIORITY; any other value must lie between
        // Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, or setPriority throws.
        if (this.priority != 5)
            thread.setPriority(priority);
        else
            thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }
}
