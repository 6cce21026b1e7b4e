package cache;

/** The cache flag byte of a data table: bit 0 event push, bit 1 cache, bit 2 timed push. */
public class CacheFlags {
    private final boolean eventPush;
    private final boolean cache;
    private final boolean timedPush;

    public CacheFlags(boolean eventPush, boolean cache, boolean timedPush) {
        this.eventPush = eventPush;
        this.cache = cache;
        this.timedPush = timedPush;
    }

    public boolean isEventPushEnabled() {
        return eventPush;
    }

    public boolean isCacheEnabled() {
        return cache;
    }

    public boolean isTimedPushEnabled() {
        return timedPush;
    }
}
