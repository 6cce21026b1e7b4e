/*
 * Runs one local GATT server. addService builds platform service objects from plain maps and keeps
 * them by UUID text. start clears what the platform server holds and publishes them again one at a
 * time, each onServiceAdded callback adding the next. open must come before start, removeService,
 * notifyCharacteristic and connectDevice, since they use the server and manager it sets. Reads are
 * served from each characteristic's stored value, writes update the stored values and are answered
 * when asked, and connection changes, writes and client configuration writes are reported to the
 * ServerListener.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A local GATT server. Services added to it are published by start; reads are answered with the
 * characteristic's value, and writes, subscriptions and connection changes go to its
 * ServerListener.
 */
class GattServer extends BluetoothGattServerCallback {
    /**
     * Given by the caller and returned as is; the server itself never uses it.
     */
    private final String identifier;
    private final ServerListener listener;
    /**
     * Both this and server are set by open.
     */
    private BluetoothManager manager;
    private BluetoothGattServer server;
    // By service UUID, in the order added
    private final Map<String, BluetoothGattService> services = new LinkedHashMap<>();
    // Services start has still to publish: the platform takes the next only once one is added
    private final Queue<BluetoothGattService> pending = new ConcurrentLinkedQueue<>();

    GattServer(String identifier, ServerListener listener) {
        this.identifier = identifier;
        this.listener = listener;
    }

    String getIdentifier() {
        return identifier;
    }

    void open(Context context) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        server = manager.openGattServer(context, this);
    }

    /**
     * Each characteristic map holds "uuid" (String), "properties" and "permissions" (the
     * BluetoothGattCharacteristic flags, as numbers). One that notifies or indicates gets the
     * client configuration descriptor that remote devices subscribe through.
     */
    void addService(String serviceUuid, Boolean primary, List<Map<String, Object>> characteristics) {
        // primary is unboxed here, so it must not be null.
        BluetoothGattService service = new BluetoothGattService(CounterStore.parseUuid(serviceUuid),
                primary ? BluetoothGattService.SERVICE_TYPE_PRIMARY : BluetoothGattService.SERVICE_TYPE_SECONDARY);
        for (Map<String, Object> entry : characteristics) {
            // Any boxed number type is accepted through Number.intValue; a missing key throws.
            int properties = ((Number) entry.get("properties")).intValue();
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    CounterStore.parseUuid((String) entry.get("uuid")), properties, ((Number) entry.get("permissions")).intValue());
            // Example: properties 0x10 (NOTIFY) or 0x20 (INDICATE) get the descriptor, while 0x02
            // (READ) alone does not.
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(GattDevice.CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        // Nothing is published until start; a second service with the same UUID replaces the entry
        // but keeps the first one's place in the order.
        services.put(CounterStore.getServiceUuid(service), service);
    }

    void removeService(String serviceUuid) {
        // Parsing and printing normalizes the key, so "180D" matches
        // 0000180d-0000-1000-8000-00805f9b34fb; the platform server drops the service at once,
        // without start.
        BluetoothGattService service = services.remove(CounterStore.parseUuid(serviceUuid).toString());
        if (service != null) {
            server.removeService(service);
        }
    }

    /**
     * Publishes the services added so far, in place of those published before.
     */
    void start() {
        // Services an earlier start had still to publish are dropped first, so they are not added
        // on top of this list.
        pending.clear();
        server.clearServices();
        pending.addAll(services.values());
        // Only the first service is added here; onServiceAdded adds each next one until the queue
        // is empty.
        addNextService();
    }

    private void addNextService() {
        BluetoothGattService service = pending.poll();
        if (service != null) {
            server.addService(service);
        }
    }

    /**
     * Sends value to the subscribed device, as an indication when the characteristic indicates.
     */
    void notifyCharacteristic(String serviceUuid, String deviceIdentifier, String characteristicUuid, byte[] value) throws BluetoothException {
        // An unknown service UUID gives null here, which findCharacteristic turns into
        // ServiceNotFound.
        BluetoothGattCharacteristic characteristic = GattDevice.findCharacteristic(
                services.get(CounterStore.parseUuid(serviceUuid).toString()), characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic.setValue(value);
        // The device is looked up by address; the last argument is true (indication) whenever
        // INDICATE is set, even when NOTIFY is set too.
        server.notifyCharacteristicChanged(manager.getAdapter().getRemoteDevice(deviceIdentifier), characteristic,
                (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
    }

    void connectDevice(String deviceIdentifier) {
        // autoConnect false asks for a direct connection attempt to that address.
        server.connect(manager.getAdapter().getRemoteDevice(deviceIdentifier), false);
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        // Called whatever the status, so one failed service does not stop the rest from being
        // published.
        addNextService();
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Every state change is reported first; only connected and disconnected also get their own
        // call.
        listener.onServerConnectionChange(this, device, status);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            listener.onServerConnected(this, device);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            listener.onServerDisconnected(this, device);
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        // A characteristic with no value reads as empty.
        byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
        // Example: a 5-byte value read at offset 2 answers bytes 2 to 4, and an offset of 5 or
        // more answers an empty array.
        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                Arrays.copyOfRange(value, Math.min(offset, value.length), value.length));
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        byte[] stored = value;
        // The bytes are laid over the stored value: {1,2,3} with offset 2 and value {9,9} gives
        // {1,2,9,9}. Bytes past offset plus length are dropped, a gap is padded with zeros, and
        // offset 0 replaces the whole value.
        if (offset > 0) {
            byte[] current = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
            stored = Arrays.copyOf(current, offset + value.length);
            System.arraycopy(value, 0, stored, offset, value.length);
        }
        characteristic.setValue(stored);
        if (responseNeeded) {
            // The response echoes the received offset and bytes.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        // The listener gets only this request's bytes, not the merged stored value.
        listener.onCharacteristicRequest(this, device, characteristic, value);
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // execute is not read: prepared writes were stored as they arrived, and both execute and
        // cancel get a success reply.
        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // The value is stored for any descriptor, before the client configuration check below.
        descriptor.setValue(value);
        if (responseNeeded) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        // Any value other than the disable value counts as enabled, so enabling notifications and
        // enabling indications both report true.
        if (GattDevice.CLIENT_CONFIG.equals(descriptor.getUuid())) {
            listener.onNotificationRequest(this, device, descriptor.getCharacteristic(),
                    !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
        }
    }
}
