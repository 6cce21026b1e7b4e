/*
 * Maps packet formats to codes 0 to 2 and back, with Unknown returned for any other code.
 */
package device.codes;

import java.util.HashMap;
import java.util.Map;

public enum PacketFormat {
    Unknown, Pac, Pacxhead30bytes, PacxWithOutMD5;

    private static final Map<PacketFormat, Integer> valueByFormat = new HashMap<PacketFormat, Integer>() {{
        put(PacketFormat.Pac, 0x00);
        put(PacketFormat.Pacxhead30bytes, 0x01);
        put(PacketFormat.PacxWithOutMD5, 0x02);
    }};

    public static PacketFormat fromValue(int format) {
        for (Map.Entry<PacketFormat, Integer> entry : valueByFormat.entrySet()) {
            if (entry.getValue() == format) {
                return entry.getKey();
            }
        }
        // Code 0 maps to Pac, so Unknown has no code of its own.
        return Unknown;
    }

    public int getValue() {
        // Unknown has no entry, so calling this on it unboxes null and throws
        // NullPointerException.
        return valueByFormat.get(this);
    }
}
