package listener;

/**
 * Sub-command code of a fleet data-table request (FLEET_DATA_PROTOCOL_CONTENT_SEND), one byte on
 * the wire. A reply carries the code of the request it answers.
 */
public enum SegmentListener {
    UNKNOWN(0x00),
    GET_DATA_TABLE_INFO_LIST(0x01),
    GET_DATA_TABLE_FORMAT(0x02),
    GET_DATA_TABLE_CONTENT(0x03),
    CONFIG_DATA_TABLE_PARAMETERS(0x04),
    CREATE_SHORT_DATA_TABLE(0x05),
    DELETE_SHORT_DATA_TABLE(0x06),
    WRITE_DATA_TABLE_CONTENT(0x07);

    private final int code;

    SegmentListener(int code) {
        this.code = code;
    }

    /** A code that no constant carries gives UNKNOWN. */
    public static SegmentListener fromCode(int code) {
        for (SegmentListener value : values()) {
            if (value.code == code) return value;
        }
        return UNKNOWN;
    }

    public int getCode() {
        return code;
    }
}
