/*
 * Each run increments the counter of every key in the owner's expiryCounts. When a counter reaches
 * 5, that key is removed from both expiryCounts and cacheEntries.
 */
package app.device;

import java.util.Set;

public class ExpiryTask implements Runnable {
    public final DeviceProtocol owner;

    public ExpiryTask(DeviceProtocol owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DeviceProtocol instance = owner;
        Set<String> eff = instance.expiryCounts.keySet();
        for (String key : eff) {
            if (instance.expiryCounts.get(key).incrementAndGet() >= 5) {
                instance.cacheEntries.remove(key);
                instance.expiryCounts.remove(key);
            }
        }

    }
}
