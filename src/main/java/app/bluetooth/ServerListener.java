package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What a GattServer reports about the remote devices that use it.
 */
interface ServerListener {
    void onServerConnectionChange(GattServer server, BluetoothDevice device, int status);

    void onServerConnected(GattServer server, BluetoothDevice device);

    void onServerDisconnected(GattServer server, BluetoothDevice device);

    /**
     * A remote device wrote value to the characteristic.
     */
    void onCharacteristicRequest(GattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value);

    /**
     * A remote device switched notifications of the characteristic on or off.
     */
    void onNotificationRequest(GattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean enabled);
}
