package cache;

/**
 * Push and cache settings of a data table (ExtendedSegment keys 1 to 4): push frequency in
 * seconds, flags, how many snapshots the cache keeps and the seconds between them.
 */
public class CacheConfig {
    private int pushFrequency;
    private CacheFlags flags = new CacheFlags(false, false, false);
    private byte cacheMax;
    private byte cacheInterval;

    public int getPushFrequency() {
        return pushFrequency;
    }

    public void setPushFrequency(int pushFrequency) {
        this.pushFrequency = pushFrequency;
    }

    public CacheFlags getFlags() {
        return flags;
    }

    public void setFlags(CacheFlags flags) {
        this.flags = flags;
    }

    public byte getCacheMax() {
        return cacheMax;
    }

    public void setCacheMax(byte cacheMax) {
        this.cacheMax = cacheMax;
    }

    public byte getCacheInterval() {
        return cacheInterval;
    }

    public void setCacheInterval(byte cacheInterval) {
        this.cacheInterval = cacheInterval;
    }
}
