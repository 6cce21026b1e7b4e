package device.codes;

import java.util.Arrays;

/** Serial line speeds the ports use; getValue() is the rate in bits per second. */
public enum BaudRate {
    R_9600(9600), R_38400(38400), R_115200(115200), R_256000(256000), R_500000(500000), R_750000(750000),
    R_1500000(1500000);

    /** Rates that Linux termios names (Bnnn); any other rate needs a custom divisor. */
    private static final int[] STANDARD = {50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600,
            19200, 38400, 57600, 115200, 230400, 460800, 500000, 576000, 921600, 1000000, 1152000, 1500000,
            2000000, 2500000, 3000000, 3500000, 4000000};

    private final int value;

    BaudRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean isStandard(int rate) {
        return Arrays.stream(STANDARD).anyMatch(r -> r == rate);
    }
}
