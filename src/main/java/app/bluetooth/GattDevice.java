/*
 * Wraps one scanned BluetoothDevice and the BluetoothGatt client opened on it, and is itself that
 * client's callback. connect opens the client or reconnects an existing one. A STATE_CONNECTED
 * change starts service discovery, and only a successful discovery sets connected and reports the
 * device as connected. The read, write and notification methods use that client and look
 * characteristics up through findCharacteristic, which GattServer also uses. Each platform
 * callback becomes a DeviceListener call carrying this device, and close releases the client so
 * the next connect opens a fresh one.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Map;
import java.util.UUID;

/**
 * A remote device found by a scan, and the GATT client connection to it. It counts as connected
 * once its services are discovered. Every outcome goes to its DeviceListener.
 */
class GattDevice extends BluetoothGattCallback {
    // The client configuration descriptor, written to switch notifications on or off
    static final UUID CLIENT_CONFIG = CounterStore.parseUuid("2902");

    private final BluetoothDevice device;
    private final DeviceListener listener;
    /**
     * Null before the first connect and after close; requestMtu and the characteristic operations
     * dereference it directly, so they must only be called while a client exists.
     */
    private BluetoothGatt gatt;
    /**
     * Set only by a successful service discovery; onConnectionStateChange reads it to tell a
     * dropped link from a failed connection.
     */
    private boolean connected;
    /**
     * Held for callers, as set from scan results; nothing in this class reads it.
     */
    private int rssi;
    private Map<Integer, byte[]> manufacturerData;

    GattDevice(BluetoothDevice device, DeviceListener listener) {
        this.device = device;
        this.listener = listener;
    }

    String getIdentifier() {
        return CounterStore.getDeviceIdentifier(device);
    }

    int getRssi() {
        return rssi;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Manufacturer data of the last scan result, keyed by manufacturer id.
     */
    Map<Integer, byte[]> getManufacturerData() {
        return manufacturerData;
    }

    void setManufacturerData(Map<Integer, byte[]> manufacturerData) {
        this.manufacturerData = manufacturerData;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * A reconnect reuses the client of the earlier connection until close.
     */
    void connect(Context context) {
        if (gatt != null) {
            gatt.connect();
        } else {
            // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces a
            // low-energy link on dual-mode devices.
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }
    }

    void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    void close() {
        if (gatt != null) {
            // Dropping the client lets the next connect open a new one, and the listener hears
            // onDeviceClosed even when no client was open.
            gatt.close();
            gatt = null;
        }
        connected = false;
        listener.onDeviceClosed(this);
    }

    void requestMtu(int mtu) {
        // Only the request is made here; the negotiated value arrives in onMtuChanged.
        gatt.requestMtu(mtu);
    }

    void readCharacteristic(String serviceUuid, String characteristicUuid) throws BluetoothException {
        // Only the read is started; its value and outcome arrive in onCharacteristicRead.
        gatt.readCharacteristic(findCharacteristic(gatt.getService(CounterStore.parseUuid(serviceUuid)), characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ));
    }

    void writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) throws BluetoothException {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt.getService(CounterStore.parseUuid(serviceUuid)),
                characteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        // The write sends what the characteristic object holds, so the value must be set on it
        // first.
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Switches delivery on or off locally and in the device's client configuration descriptor,
     * as indications when the characteristic offers no notifications.
     */
    void setNotification(String serviceUuid, String characteristicUuid, boolean enable) throws BluetoothException {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt.getService(CounterStore.parseUuid(serviceUuid)),
                characteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        gatt.setCharacteristicNotification(characteristic, enable);
        // Without this descriptor only local delivery is switched, and nothing is written to the
        // device.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            if (!enable) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The characteristic of the service, once both exist and it has one of the properties asked
     * for; each miss throws with its own BluetoothResult.
     */
    static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, String characteristicUuid, int properties) throws BluetoothException {
        if (service == null) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultServiceNotFound);
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CounterStore.parseUuid(characteristicUuid));
        if (characteristic == null) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultCharacteristicsNotFound);
        }
        // Any overlap suffices: asking for NOTIFY | INDICATE accepts a characteristic that has
        // only INDICATE.
        if ((characteristic.getProperties() & properties) == 0) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultCharacteristicsPropertyNotSupport);
        }
        return characteristic;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A link-level connection does not yet count as connected; discovery has to succeed first.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A link that drops before its services were found is a failed connection.
            if (connected) {
                // Cleared before the listener call, so isConnected already returns false inside
                // onDeviceDisconnected.
                connected = false;
                listener.onDeviceDisconnected(this);
            } else {
                listener.onConnectionResult(this, status, false);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery reports onConnectionResult with success false and nothing here
        // disconnects the link; GATT_SUCCESS reports true and then onDeviceConnected.
        connected = status == BluetoothGatt.GATT_SUCCESS;
        listener.onConnectionResult(this, status, connected);
        if (connected) {
            listener.onDeviceConnected(this);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A read therefore gives the listener two calls on success and one on failure.
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        if (success) {
            listener.onCharacteristicRead(this, characteristic);
        }
        listener.onCharacteristicReadResult(this, characteristic, success);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicWritten(this, characteristic, status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The platform passes no status here, so success is always true.
        listener.onCharacteristicChanged(this, characteristic, true);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // mtu and status are passed on unchanged, without checking status for failure.
        listener.onMtuChanged(this, mtu, status);
    }
}
