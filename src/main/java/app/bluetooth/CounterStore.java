package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * UUID and identifier helpers. Services and characteristics are named by the lower-case text of
 * their UUID, devices by their address.
 */
final class CounterStore {
    // Short 16- and 32-bit UUIDs stand for the first 8 hex digits of the Bluetooth base UUID
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    /**
     * Takes the full form or a short one: "180d" and "0000180d" both give
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    static UUID parseUuid(String uuid) {
        if (uuid.length() == 4 || uuid.length() == 8) {
            uuid = "00000000".substring(uuid.length()) + uuid + BASE_UUID_TAIL;
        }
        return UUID.fromString(uuid);
    }

    static String getServiceUuid(BluetoothGattService service) {
        return service.getUuid().toString();
    }

    static String getCharacteristicUuid(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString();
    }

    static String getDeviceIdentifier(BluetoothDevice device) {
        return device.getAddress();
    }
}
