package meta;

import cache.CacheConfig;

/**
 * Description of a fleet data table: its info bytes (they begin with the table's 5-byte
 * address), its poll settings, its push and cache settings, and its state flags.
 */
public class DeviceDescriptor {
    private final byte[] bytes;
    private final DeviceAddress address;
    private final PollConfig pollConfig;
    private final CacheConfig cacheConfig;
    private final boolean ready;
    private final boolean available;

    public DeviceDescriptor(byte[] bytes, PollConfig pollConfig, CacheConfig cacheConfig, boolean ready, boolean available) {
        this.bytes = bytes;
        this.address = DeviceAddress.fromBytes(bytes);
        this.pollConfig = pollConfig;
        this.cacheConfig = cacheConfig;
        this.ready = ready;
        this.available = available;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public DeviceAddress getAddress() {
        return address;
    }

    public PollConfig getPollConfig() {
        return pollConfig;
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isAvailable() {
        return available;
    }

    /** How the table's source registers are polled: the interval (ms) and the counter poll. */
    public static class PollConfig {
        private final int interval;
        private final CountConfig countConfig;

        public PollConfig(int interval, boolean countEnabled) {
            this.interval = interval;
            this.countConfig = new CountConfig(countEnabled);
        }

        public int getInterval() {
            return interval;
        }

        public CountConfig getCountConfig() {
            return countConfig;
        }
    }

    /** Whether the counter registers of the source are polled for changed ranges. */
    public static class CountConfig {
        private final boolean enabled;

        public CountConfig(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
