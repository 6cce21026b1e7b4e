/*
 * Maps the two transfer scopes to codes 1 and 2 through a private table read by getValue.
 */
package device.codes;

import java.util.HashMap;
import java.util.Map;

public enum TransferScope {
    SINGLE, ALL;

    private static final Map<TransferScope, Integer> valueByScope = new HashMap<TransferScope, Integer>() {{
        put(TransferScope.SINGLE, 0x01);
        put(TransferScope.ALL, 0x02);
    }};

    public int getValue() {
        return valueByScope.getOrDefault(this, 0);
    }
}
