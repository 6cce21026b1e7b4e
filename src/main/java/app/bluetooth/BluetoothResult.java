/*
 * Outcome codes returned by PeripheralManager or carried by BluetoothException; Ok marks success
 * and each other constant names one failure reason.
 */
package app.bluetooth;

enum BluetoothResult {
    BluetoothAdapterResultOk,
    BluetoothAdapterResultNotInit,
    BluetoothAdapterResultDeviceNotFound,
    BluetoothAdapterResultDeviceNotConnected,
    BluetoothAdapterResultServiceNotFound,
    BluetoothAdapterResultCharacteristicsNotFound,
    BluetoothAdapterResultCharacteristicsPropertyNotSupport,
    BluetoothAdapterResultServerNotFound,
    BluetoothAdapterResultAdvertiseStartFail,
    BluetoothAdapterResultAdvertiseStopFail,
}
