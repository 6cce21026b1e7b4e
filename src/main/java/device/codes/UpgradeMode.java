/*
 * Maps upgrade modes to codes 1 to 3 and back; codes outside that range, including 0, yield
 * Unknown.
 */
package device.codes;

import java.util.HashMap;
import java.util.Map;

public enum UpgradeMode {
    Unknown, Normal, Advanced, Force;

    private static final Map<UpgradeMode, Integer> valueByMode = new HashMap<UpgradeMode, Integer>() {{
        put(UpgradeMode.Normal, 0x01);
        put(UpgradeMode.Advanced, 0x02);
        put(UpgradeMode.Force, 0x03);
    }};

    public static UpgradeMode fromValue(int mode) {
        for (Map.Entry<UpgradeMode, Integer> entry : valueByMode.entrySet()) {
            if (entry.getValue() == mode) {
                return entry.getKey();
            }
        }
        return Unknown;
    }

    public int getValue() {
        // Unknown has no entry, so UpgradeMode.Unknown.getValue() throws NullPointerException when
        // the null is unboxed.
        return UpgradeMode.valueByMode.get(this);
    }
}
