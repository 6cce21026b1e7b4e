package command;

import model.DeviceNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Process-wide registry: the data group definitions and the device-tree nodes by device id. */
public class ItemRegistry {
    private static volatile ItemRegistry instance;

    public Map<Integer, ItemDefinition> items = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, DeviceNode> nodeMap = new ConcurrentHashMap<>();

    public static ItemRegistry getInstance() {
        if (instance == null) {
            synchronized (ItemRegistry.class) {
                if (instance == null) {
                    instance = new ItemRegistry();
                }
            }
        }
        return instance;
    }

    public ItemDefinition get(int group) {
        return items.get(group);
    }

    /** Removes the nodes whose device id has the given high part (id >> 8). */
    public void clearGroup(short group) {
        nodeMap.keySet().removeIf(id -> (short) (id >> 8) == group);
    }
}
