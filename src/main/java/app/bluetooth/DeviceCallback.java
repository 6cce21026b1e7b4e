package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The caller's view of the devices that PeripheralManager scans for and connects to.
 */
interface DeviceCallback {
    void onDeviceDiscovered(GattDevice device);

    void onConnectionResult(GattDevice device, int status, boolean success);

    void onDeviceConnected(GattDevice device);

    void onDeviceDisconnected(GattDevice device);

    void onDeviceClosed(GattDevice device);

    void onMtuChanged(GattDevice device, int mtu, int status);

    void onCharacteristicRead(GattDevice device, BluetoothGattCharacteristic characteristic);
}
