package status;

/**
 * Result codes of a large-package step, reported in CommandPort key 287: 1 failed (missing
 * source or components), 3 extracting, 4 all components present.
 */
public final class StatusCode {
    private StatusCode() {}

    public static byte encode(int status) {
        return (byte) status;
    }
}
