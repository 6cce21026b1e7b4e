package types;

/** Reply type of a data table, one byte on the wire (the last byte of DataTableProperties). */
public enum ConfigBlock {
    VALUE_CHANGE_OF_REPLY;

    /** A byte that no constant carries gives null. */
    public static ConfigBlock fromByte(byte b) {
        for (ConfigBlock type : values()) {
            if (type.getValue() == (b & 0xFF)) return type;
        }
        return null;
    }

    public int getValue() {
        return ordinal();
    }
}
