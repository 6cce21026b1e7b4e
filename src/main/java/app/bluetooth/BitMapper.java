package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the result of one characteristic operation that PeripheralManager issued: a read,
 * write or notification on a connected device, or a notification request on a local server.
 */
interface BitMapper {
    void onDeviceResult(GattDevice device, BluetoothGattCharacteristic characteristic, boolean success);

    void onServerResult(GattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean enabled);
}
