package app.model;

/**
 * One input device record of /proc/bus/input/devices (PeripheralManager).
 */
public class InputDevice {
    /** The N: Name value. */
    public String name;
    /** The H: Handlers value, e.g. "event1". */
    public String handlers;
}
