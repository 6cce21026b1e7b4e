package app.ixrotro;

/**
 * Where SocketCanPort's link is: the CAN device that SerialPort(String) opens. The code names no
 * device, so the setting mid.dev.socketcan gives it (default can0).
 */
public final class DeviceConfig {
    private DeviceConfig() {
    }

    public static String getDevicePath() {
        return System.getProperty("mid.dev.socketcan", "can0");
    }
}
