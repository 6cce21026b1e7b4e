/*
 * Callbacks through which a GattDevice hands each outcome of its GATT client connection to one
 * owner, passing itself as the first argument.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What a GattDevice reports about its connection and its characteristics.
 */
interface DeviceListener {
    /**
     * Reports success false when the link drops before services are discovered, and the discovery
     * status otherwise.
     */
    void onConnectionResult(GattDevice device, int status, boolean success);

    void onDeviceConnected(GattDevice device);

    void onDeviceDisconnected(GattDevice device);

    void onDeviceClosed(GattDevice device);

    void onMtuChanged(GattDevice device, int mtu, int status);

    /**
     * Called only for a successful read, and always followed by onCharacteristicReadResult.
     */
    void onCharacteristicRead(GattDevice device, BluetoothGattCharacteristic characteristic);

    void onCharacteristicReadResult(GattDevice device, BluetoothGattCharacteristic characteristic, boolean success);

    void onCharacteristicWritten(GattDevice device, BluetoothGattCharacteristic characteristic, boolean success);

    /**
     * GattDevice always passes true, as the platform gives no status for a change.
     */
    void onCharacteristicChanged(GattDevice device, BluetoothGattCharacteristic characteristic, boolean success);
}
