/*
 * Checked exception carrying the BluetoothResult code of the failed operation.
 */
package app.bluetooth;

class BluetoothException extends Exception {
    protected final BluetoothResult error;

    public BluetoothException(BluetoothResult code) {
        this.error = code;
    }
}
