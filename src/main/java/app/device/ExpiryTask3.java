/*
 * Ages BasicDevice cache entries one tick per run; a key whose counter starts at zero is dropped
 * from both cacheMap and expiryCount on the fifth run.
 */
package app.device;

/**
 * 缓存过期任务：遍历所有缓存项，将计数加1，一旦达到5则移除该缓存。
 */
public class ExpiryTask3 implements Runnable {
    public final BasicDevice cache;
    public ExpiryTask3(BasicDevice cache) {
        this.cache = cache;
    }
    @Override
    public void run() {
        for (String key : cache.expiryCount.keySet()) {
            if (cache.expiryCount.get(key).incrementAndGet() >= 5) {
                cache.cacheMap.remove(key);
                cache.expiryCount.remove(key);
            }
        }
    }
}
