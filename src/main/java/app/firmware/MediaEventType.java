package app.firmware;

/**
 * Removable-media events as MediaManager reports them (MediaListener and CommandPort key 300).
 */
public enum MediaEventType {
    MOUNTED(1),
    UNMOUNTED(2),
    EJECT(3),
    BAD_REMOVAL(4);

    public final int code;

    MediaEventType(int code) {
        this.code = code;
    }

    /** The reported code of event 1..4 (MediaStatusReceiver's order); 0 for any other. */
    public static int getCode(int event) {
        for (MediaEventType type : values()) {
            if (type.code == event) {
                return type.code;
            }
        }
        return 0;
    }
}
