/*
 * Pairs a device address with a map from byte keys to extra byte arrays, both stored as passed and
 * returned by the getters.
 */
package device;

import java.util.HashMap;

import meta.DeviceAddress;

public class DeviceInfo {

    private DeviceAddress deviceId;
    private HashMap<Byte,byte[]> extras;

    public DeviceInfo(DeviceAddress deviceId, HashMap<Byte,byte[]> extras) {
        this.deviceId = deviceId;
        this.extras = extras;
    }

    public HashMap<Byte, byte[]> getExtras() {
        return extras;
    }

    public DeviceAddress getDeviceId() {
        return deviceId;
    }
}
