package model;

import java.util.concurrent.TimeUnit;

/** A keyed task run at a fixed delay by the broadcast scheduler. */
public class CacheTask {
    public String key;
    public Runnable runnable;
    public long initialDelay;
    public long period;
    public TimeUnit unit;
}
