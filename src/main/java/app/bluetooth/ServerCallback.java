package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The caller's view of its GATT servers and of advertising.
 */
interface ServerCallback {
    void onConnectionStateChange(GattServer server, BluetoothDevice device, int status);

    void onServerConnected(GattServer server, BluetoothDevice device);

    void onServerDisconnected(GattServer server, BluetoothDevice device);

    void onCharacteristicRequest(GattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value);

    /**
     * isStart tells a start from a stop; errorCode is -1 unless a start failed.
     */
    void onAdvertiseResult(boolean isStart, boolean success, int errorCode);
}
