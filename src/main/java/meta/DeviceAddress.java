package meta;

import app.util.ByteUtils;

import java.util.Arrays;

/** The 5-byte address of a fleet data table; a value type (used as a map key). */
public class DeviceAddress {
    public static final int LENGTH = 5;

    private final byte[] bytes;

    private DeviceAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads the first 5 bytes of the buffer. */
    public static DeviceAddress fromBytes(byte[] buffer) {
        return new DeviceAddress(Arrays.copyOf(buffer, LENGTH));
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    /** The address as hex text: the key of the table's push and cache tasks. */
    public String getTableId() {
        return ByteUtils.bytesToHex(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceAddress && Arrays.equals(bytes, ((DeviceAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return getTableId();
    }
}
