/*
 * Creates threads named from a given prefix, a per-factory number and a per-thread number. Each
 * thread goes in the security manager's thread group if there is one, otherwise in the creating
 * thread's group, and is non-daemon at normal priority.
 */
package app.support;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 自定义线程命名工厂类
 */

public class NamedThreadFactory implements ThreadFactory {

    public static final AtomicInteger poolNumber = new AtomicInteger(1);
    public final ThreadGroup group;
    public final AtomicInteger threadNumber = new AtomicInteger(1);
    public final String namePrefix;

    /**
     * @param name 要给线程起的名字前缀
     */
    public NamedThreadFactory(String name) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        if ("".equals(name.trim())) name="pool";
        // poolNumber is shared by all factories, so the first factory named
        // "FleetDataBroadCastThread" gives threads "FleetDataBroadCastThread-1-thread-1", then
        // "-thread-2", and so on.
        namePrefix = name + "-" + poolNumber.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 leaves the JVM default.
        Thread t = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement(), 0);
        if (t.isDaemon()) t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
