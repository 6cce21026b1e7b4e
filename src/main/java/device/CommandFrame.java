/*
 * Holds a device address, an int channel and an optional payload; encode joins the address bytes,
 * the channel bytes and the payload, in that order, through ByteUtils.concat.
 */
package device;

import app.util.ByteUtils;
import meta.DeviceAddress;

public class CommandFrame {
    private final DeviceAddress deviceId;
    private final int channel;
    private byte[] payload;

    /**
     * Leaves payload null; the value passed as cmdLocalDevice is stored as the channel.
     */
    public CommandFrame(DeviceAddress deviceId, int cmdLocalDevice) {
        this.deviceId = deviceId;
        this.channel = cmdLocalDevice;
    }

    public CommandFrame(DeviceAddress deviceId, int cmdLocalDevice, byte[] payload) {
        this.deviceId = deviceId;
        this.channel = cmdLocalDevice;
        this.payload = payload;
    }

    public byte[] encode() {
        return ByteUtils.concat(deviceId.toBytes(), ByteUtils.intToBytes(channel), payload);
    }

    public int getChannel() {
        return channel;
    }

    public DeviceAddress getDeviceId() {
        return deviceId;
    }
}
