package command;

import java.util.HashMap;

/** The live value map (key to bytes) of one device data group. */
public class ItemDefinition {
    public HashMap<Integer, byte[]> values;

    public ItemDefinition(HashMap<Integer, byte[]> values) {
        this.values = values;
    }
}
