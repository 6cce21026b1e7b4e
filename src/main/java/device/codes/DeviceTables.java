/*
 * Holds static lookup tables and settings read by device code elsewhere: integer-to-integer code
 * maps, a short-to-byte map, a frame size and two command arrays. All are public, mutable statics
 * filled at class load, so any caller can read or change them.
 */
package device.codes;

import java.util.HashMap;

public class DeviceTables {
    public static HashMap<Integer, Integer> sdkToLegacyMap = new HashMap<Integer, Integer>() {
        {
            // Keys are DeviceType codes: 20992 is 0x5200 (DeviceType.PCU), 22016 is 0x5600 (SMP)
            // and 17664 is 0x4500 (P6), while keys such as 17665 sit one above a type code.
            put(20992, 1568);     // PCU
            put(22016, 1302);     // SMP
            put(18432, 1142);     // EMP
            put(17664, 1536);     // P6
            put(17665, 1537);
            put(19200, 1540);     // L6
            put(19201, 1541);
        }
    };

    public static HashMap<Integer, Integer> legacyCodeMap = new HashMap<Integer, Integer>() {
        {
            put(20992, 1566);
            put(22016, 1135);
        }
    };

    public static HashMap<Short, Integer> shortCodeMap = new HashMap<Short, Integer>() {
        {
            put((short) 0x0000, 1);
            put((short) 0x0002, 2);
            put((short) 0x0100, 3);
            put((short) 0x0102, 4);
            put((short) 0x0303, 0);
            put((short) 0x0304, 0);
        }
    };

    /**
     * Starts empty; nothing in this class fills it.
     */
    public static HashMap<Integer, Integer> extraCodeMap = new HashMap<Integer, Integer>() {};

    /**
     * CAN codes whose continuation frames count up from the first byte (+1) instead of marking it
     * with 0x10 (BaseDevice.sendDirect, sendSegmented). No code in this build does.
     */
    public static HashMap<Integer, Integer> sequentialCodes = new HashMap<>();

    public static HashMap<Short, Byte> shortToByteMap = new HashMap<Short, Byte>() {};

    public static int frameSize;

    public static final String[] usbHostCommand;
    public static final String[] usbDeviceCommand;

    static {
        // Values are Java bytes, so 0xF0 is stored as -16 and a caller comparing with an int must
        // mask with 0xFF. Keys such as 0x52 and 0x4A match the middle byte of DeviceType codes
        // (PCU 0x005200, BM500 0x004A00).
        shortToByteMap.put((short) 0x79, (byte) 0xF0);
        shortToByteMap.put((short) 0x0B, (byte) 0xB0);
        shortToByteMap.put((short) 0x4A, (byte) 0xC1);
        shortToByteMap.put((short) 0x0F, (byte) 0xC0);
        shortToByteMap.put((short) 0x4D, (byte) 0xF0);
        shortToByteMap.put((short) 0x42, (byte) 0x30);
        shortToByteMap.put((short) 0x32, (byte) 0x30);
        shortToByteMap.put((short) 0x51, (byte) 0x70);
        shortToByteMap.put((short) 0x47, (byte) 0xF6);
        shortToByteMap.put((short) 0x52, (byte) 0xFE);
        shortToByteMap.put((short) 0x1A, (byte) 0x00);
        shortToByteMap.put((short) 0x82, (byte) 0xA0);
        shortToByteMap.put((short) 0x55, (byte) 0xE0);

        frameSize = 252;

        // Each array is a command name followed by one sysfs path; cat prints that file's
        // contents.
        usbHostCommand = new String[] {
                "cat", "/sys/devices/platform/soc/usbc0/usb_host"
        };

        usbDeviceCommand = new String[] {
                "cat", "/sys/devices/platform/soc/usbc0/usb_device"
        };
    }
}
