/*
 * Gives each install mode its code, 1 to 3 in declaration order, through a private table read by
 * getValue; there is no reverse lookup.
 */
package device.codes;

import java.util.HashMap;
import java.util.Map;

public enum InstallMode {
    DIRECT, STORAGE, FORCE_STORAGE;

    private static final Map<InstallMode, Integer> valueByMode = new HashMap<InstallMode, Integer>() {{
        put(InstallMode.DIRECT, 0x01);
        put(InstallMode.STORAGE, 0x02);
        put(InstallMode.FORCE_STORAGE, 0x03);
    }};

    public int getValue() {
        return valueByMode.getOrDefault(this, 0);
    }
}
