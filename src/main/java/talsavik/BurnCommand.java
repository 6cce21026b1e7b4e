/*
 * Burn-protocol commands with their numbers kept in a static map; fromCode turns a received number
 * into a constant, and getCode gives the number to send for a constant.
 */
package talsavik;

import java.util.HashMap;
import java.util.Map;

public enum BurnCommand {

    STOP_BUS,
    ACTIVATE_BUS,
    AUTH,

    DEVICE_TREE,
    START_BURN,
    FILE_TRANSFER,
    SEND_DATA,
    COMPLETE_BURN,

    CONTACT_ADDRESS,
    CHANGE_BAUD_RATE,

    BREAKPOINT_RESUME,


    UNKNOWN
    ;

    /**
     * Numbers do not follow declaration order (FILE_TRANSFER is 0x20, SEND_DATA 0x05), and UNKNOWN
     * has no entry.
     */
    private static final Map<BurnCommand, Integer> codes = new HashMap<>();


    static {
        codes.put(STOP_BUS, 0x00);
        codes.put(ACTIVATE_BUS, 0x01);
        codes.put(AUTH, 0x02);

        codes.put(DEVICE_TREE, 0x03);
        codes.put(START_BURN, 0x04);
        codes.put(FILE_TRANSFER, 0x20);
        codes.put(SEND_DATA, 0x05);
        codes.put(COMPLETE_BURN, 0x06);

        codes.put(CONTACT_ADDRESS, 0x07);
        codes.put(CHANGE_BAUD_RATE, 0x08);
        codes.put(BREAKPOINT_RESUME, 0x09);
    }

    /**
     * Linear scan over the map; an unmatched code such as 0x0A returns UNKNOWN rather than null.
     */
    public static BurnCommand fromCode(int code) {
        for (Map.Entry<BurnCommand, Integer> e : codes.entrySet()) {
            if (e.getValue() == code) {
                return e.getKey();
            }
        }
       return UNKNOWN;
    }

    public int getCode() {
        return codes.get(this);
    }

}
