/*
 * Maps each chip model to a fixed numeric code and a display name, both held in static tables
 * filled once at class load; fromValue walks the code table to turn a number back into a constant,
 * and getValue reads it forward.
 */
package device.codes;

import java.util.HashMap;
import java.util.Map;

public enum ChipModel {
    Unknown, Tiger, Alpha, Omega, Beta, Sigma, Theta, Gamma, Koala, Kappa,
    Delta, Zeta, Bta, Epsilon, Upsilon, Iota, Lambda, Rhino, Puma;

    static final Map<ChipModel, String> nameByChip;
    /**
     * Each code equals the constant's ordinal, from Unknown at 0x00 to Puma at 0x12.
     */
    static final Map<ChipModel, Integer> valueByChip;

    static {
        nameByChip = new HashMap<>();
        nameByChip.put(Unknown, "Unknown");
        nameByChip.put(Tiger, "Tiger");
        nameByChip.put(Alpha, "Alpha");
        nameByChip.put(Omega, "Omega");
        nameByChip.put(Beta, "Beta");
        nameByChip.put(Sigma, "Sigma");
        nameByChip.put(Theta, "Theta");
        nameByChip.put(Gamma, "Gamma");
        nameByChip.put(Koala, "Koala");
        nameByChip.put(Kappa, "Kappa");
        nameByChip.put(Delta, "Delta");
        nameByChip.put(Zeta, "Zeta");
        nameByChip.put(Bta, "Bta");
        nameByChip.put(Epsilon, "Epsilon");
        nameByChip.put(Upsilon, "Upsilon");
        nameByChip.put(Iota, "Iota");
        nameByChip.put(Lambda, "Lambda");
        nameByChip.put(Rhino, "Lambda");
        nameByChip.put(Puma, "Lambda");

        valueByChip = new HashMap<>();
        valueByChip.put(Unknown, 0x00);
        valueByChip.put(Tiger, 0x01);
        valueByChip.put(Alpha, 0x02);
        valueByChip.put(Omega, 0x03);
        valueByChip.put(Beta, 0x04);
        valueByChip.put(Sigma, 0x05);
        valueByChip.put(Theta, 0x06);
        valueByChip.put(Gamma, 0x07);
        valueByChip.put(Koala, 0x08);
        valueByChip.put(Kappa, 0x09);
        valueByChip.put(Delta, 0x0A);
        valueByChip.put(Zeta, 0x0B);
        valueByChip.put(Bta, 0x0C);
        valueByChip.put(Epsilon, 0x0D);
        valueByChip.put(Upsilon, 0x0E);
        valueByChip.put(Iota, 0x0F);
        valueByChip.put(Lambda, 0x10);
        valueByChip.put(Rhino, 0x11);
        valueByChip.put(Puma, 0x12);
    }

    public static ChipModel fromValue(int chip) {
        for (Map.Entry<ChipModel, Integer> entry : valueByChip.entrySet()) {
            // getValue() is an Integer and chip an int, so == unboxes and compares numbers rather
            // than references.
            if (entry.getValue() == chip) {
                return entry.getKey();
            }
        }
        // Any number with no entry, such as 0x13 or -1, falls back to Unknown, the same result as
        // the code 0x00.
        return Unknown;
    }

    public int getValue() {
        // Every constant has an entry, so the default of 0 matches only Unknown's own code.
        return valueByChip.getOrDefault(this, 0);
    }
}
