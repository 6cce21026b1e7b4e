package app.support;

import java.util.concurrent.atomic.AtomicInteger;

//ID生成器

public class IdGenerator {
    /**
     * Starts at Integer.MAX_VALUE - 1, so the first ID is MAX_VALUE and the next one wraps to
     * MIN_VALUE.
     */
    public static AtomicInteger counter = new AtomicInteger(Integer.MAX_VALUE - 1);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
