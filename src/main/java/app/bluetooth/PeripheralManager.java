/*
 * Coordinates both Bluetooth LE roles. As a client it scans, keeps every discovered GattDevice and
 * the connected ones, and issues reads, writes, notification and MTU requests; as a server it
 * holds GattServer instances and runs advertising. init must run first, since several methods
 * return NotInit until the adapter is set. Scan hits fill devices, connection callbacks move
 * entries in and out of connectedDevices, and read, write and notify results go to the BitMapper
 * registered under the matching key. All other events are forwarded to the optional DeviceCallback
 * or ServerCallback.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PeripheralManager implements ScanController.ScanListener, DeviceListener, ServerListener {
    private final Context context;

    /**
     * This object is passed as its listener, so scan hits arrive in onDeviceDiscovered.
     */
    private final ScanController scanner;
    /**
     * Every device seen by a scan, keyed by CounterStore.getDeviceIdentifier; only reset removes
     * entries.
     */
    private final Map<String, GattDevice> devices;
    /**
     * Client operations look devices up here, not in devices, so a device must be connected, not
     * just discovered, for them to work.
     */
    private final Map<String, GattDevice> connectedDevices;
    /**
     * A new registration under an existing key replaces the old listener, and entries stay until
     * reset clears them.
     */
    private final Map<String, BitMapper> listeners = new ConcurrentHashMap<>();

    private boolean scanning;

    /**
     * True only after the platform reports that advertising started; cleared by stopAdvertising.
     */
    private boolean advertising;

    private DeviceCallback deviceCallback;

    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothLeAdvertiser advertiser;
    /**
     * One callback instance for every start, so stopAdvertising can hand the same object back to
     * the platform to stop it.
     */
    private final AdvertiseListener advertiseCallback = new AdvertiseListener();

    /**
     * Keyed by server identifier; filled by addServer and by server connection events.
     */
    private final Map<String, GattServer> servers;
    private ServerCallback serverCallback;

    // Listener key: operation prefix ("r", "w" or "n") plus device, service and characteristic
    private String buildKey(String prefix, String deviceIdentifier, String serviceUuid, String characteristicUuid) {
        // For example, prefix "r", device "AA", service "S" and characteristic "C" give
        // "r:AA:S:C", so read, write and notify listeners for one characteristic never overwrite
        // each other.
        return prefix + ':' + deviceIdentifier + ':' + serviceUuid + ':' + characteristicUuid;
    }

    private void putListener(String prefix, String deviceIdentifier, String serviceUuid, String characteristicUuid, BitMapper listener) {
        String key = buildKey(prefix, deviceIdentifier, serviceUuid, characteristicUuid);
        listeners.put(key, listener);
    }

    /**
     * Returns null when nothing is registered for the key; every caller then drops the event
     * silently.
     */
    private BitMapper getListener(String prefix, String deviceIdentifier, String serviceUuid, String characteristicUuid) {
        String key = buildKey(prefix, deviceIdentifier, serviceUuid, characteristicUuid);
        return listeners.get(key);
    }

    // The advertiser is null while the adapter is off, so it is fetched again until available.
    private BluetoothLeAdvertiser getAdvertiser() {
        if (advertiser == null) {
            advertiser = adapter.getBluetoothLeAdvertiser();
        }
        return advertiser;
    }

    /**
     * Only creates the empty maps and the scanner; no Bluetooth service is touched until init.
     */
    public PeripheralManager(Context context) {
        this.context = context;
        this.scanner = new BleScanner();
        this.devices = new ConcurrentHashMap<>();
        this.connectedDevices = new ConcurrentHashMap<>();
        this.servers = new ConcurrentHashMap<>();
    }

    public GattDevice getDevice(String deviceIdentifier) {
        return devices.get(deviceIdentifier);
    }

    public Collection<GattDevice> getDevices() {
        return devices.values();
    }

    public GattServer getServer(String serverIdentifier) {
        return servers.get(serverIdentifier);
    }

    /**
     * Turns false again after reset, which clears adapter while manager stays set.
     */
    public boolean isInitialized() {
        return manager != null && adapter != null;
    }

    public boolean isAdvertising() {
        return advertising;
    }

    /**
     * Returns false and changes no state when the system service or its adapter is missing. On
     * success it stores both, captures the advertiser and asks an adapter that is off to turn on;
     * it returns true without waiting for the adapter to finish enabling.
     */
    public boolean init() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null) {
            return false;
        }
        this.manager = manager;
        this.adapter = adapter;
        this.advertiser = adapter.getBluetoothLeAdvertiser();
        if (!adapter.isEnabled()) {
            if (!adapter.enable()) {
                adapter.enable();
            }
        }
        return true;
    }

    /**
     * Only devices in connectedDevices can be disconnected; the entry is removed later in
     * onDeviceDisconnected, not here.
     */
    public void disconnectDevice(String deviceIdentifier) throws BluetoothException {
        GattDevice device = getConnectedDevice(deviceIdentifier);
        if (device == null) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultDeviceNotConnected);
        }
        device.disconnect();
    }

    /**
     * The listener is stored before the read is issued, so the result arriving in
     * onCharacteristicReadResult can already find it.
     */
    public void readCharacteristic(String deviceIdentifier, String serviceUuid, String characteristicUuid, BitMapper listener) throws BluetoothException {
        GattDevice device = getConnectedDevice(deviceIdentifier);
        if (device == null) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultDeviceNotConnected);
        }
        putListener("r", deviceIdentifier, serviceUuid, characteristicUuid, listener);
        device.readCharacteristic(serviceUuid, characteristicUuid);
    }

    /**
     * Ok only means the request was passed to the server; any outcome of the server call is not
     * checked here.
     */
    public BluetoothResult removeService(String serverIdentifier, String serviceUUID) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        GattServer gattServer = getServer(serverIdentifier);
        if (gattServer == null) {
            return BluetoothResult.BluetoothAdapterResultServerNotFound;
        }
        gattServer.removeService(serviceUUID);
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * Checks run in order, initialized, then discovered, then connected, and the first one that
     * fails decides the returned code; Ok means the request was issued.
     */
    public BluetoothResult requestMtu(String deviceIdentifier, int mtu) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        GattDevice gattDevice = getDevice(deviceIdentifier);
        if (gattDevice == null) {
            return BluetoothResult.BluetoothAdapterResultDeviceNotFound;
        }
        GattDevice connectedDevice = connectedDevices.get(deviceIdentifier);
        if (connectedDevice == null) {
            return BluetoothResult.BluetoothAdapterResultDeviceNotConnected;
        }
        connectedDevice.requestMtu(mtu);
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    public void setDeviceCallback(DeviceCallback deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    public void setServerCallback(ServerCallback serverCallback) {
        this.serverCallback = serverCallback;
    }

    /**
     * Uses the "n" prefix also used by notifyCharacteristic, so for one device, service and
     * characteristic the later registration wins. The listener is stored even when enable is
     * false.
     */
    public void setNotification(String deviceIdentifier, String serviceUuid, String characteristicUuid, boolean enable, BitMapper listener) throws BluetoothException {
        GattDevice device = getConnectedDevice(deviceIdentifier);
        if (device == null) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultDeviceNotConnected);
        }
        putListener("n", deviceIdentifier, serviceUuid, characteristicUuid, listener);
        device.setNotification(serviceUuid, characteristicUuid, enable);
    }

    /**
     * Builds settings from txPowerLevel, renames the adapter so the included device name matches
     * advertisingName, lists the service UUIDs and, when manufacturerData has at least two bytes,
     * puts it in the scan response. Ok means advertising was requested; the platform's answer
     * arrives in AdvertiseListener, which also sets advertising.
     */
    public BluetoothResult startAdvertising(String serverIdentifier, int txPowerLevel, boolean connectable, String advertisingName, List<String> serviceUuids, byte[] manufacturerData) {
        if (adapter == null || getAdvertiser() == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        AdvertiseSettings.Builder settingsBuilder;
        // 0 pairs low-power mode with low transmit power and 1 pairs balanced mode with medium
        // power; 2 and any other value fall through to low latency with high power.
        switch (txPowerLevel) {
            case 0:
                settingsBuilder = new AdvertiseSettings.Builder()
                        .setConnectable(connectable)
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
                break;
            case 1:
                settingsBuilder = new AdvertiseSettings.Builder()
                        .setConnectable(connectable)
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
                break;
            case 2:
            default:
                settingsBuilder = new AdvertiseSettings.Builder()
                        .setConnectable(connectable)
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
                break;
        }
        // A timeout of 0 means advertising runs until stopAdvertising is called.
        AdvertiseSettings settings = settingsBuilder.setTimeout(0).build();
        AdvertiseData.Builder builder = new AdvertiseData.Builder()
                .setIncludeDeviceName(true);
        // Set before building the data because setIncludeDeviceName puts the adapter's name in the
        // packet; this renames the local adapter for every other reader too.
        adapter.setName(advertisingName);
        for (String serviceUuid : serviceUuids) {
            builder.addServiceUuid(new ParcelUuid(CounterStore.parseUuid(serviceUuid)));
        }
        AdvertiseData data = builder.build();
        AdvertiseData responseData = null;

        // First two bytes are the little-endian manufacturer id, the rest is the payload
        if (manufacturerData.length >= 2) {
            // For bytes {0x34, 0x12, 0x01, 0x02} the id is 0x1234 and the payload is {0x01, 0x02};
            // masking with 0xFF keeps negative bytes from sign-extending into the id.
            int manufacturerId = (manufacturerData[1] & 0xFF) << 8 | (manufacturerData[0] & 0xFF);
            byte[] data1 = new byte[manufacturerData.length - 2];
            // With exactly two bytes the payload stays empty and nothing is copied.
            if (manufacturerData.length > 2) {
                System.arraycopy(manufacturerData, 2, data1, 0, data1.length);
            }
            responseData = new AdvertiseData.Builder()
                    .addManufacturerData(manufacturerId, data1)
                    .build();
        }
        // The field is used directly because the getAdvertiser call above has already filled it;
        // with fewer than two data bytes responseData stays null.
        advertiser.startAdvertising(settings, data, responseData, advertiseCallback);
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * A null or empty list scans without any service filter; scanning restarts with the new
     * filters if a scan is already running.
     */
    public BluetoothResult startScan(List<String> serviceUuids) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        this.scanner.startScan(this.adapter, serviceUuids, this);
        scanning = true;
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * Reports the stop to serverCallback at once, without waiting for the platform: the first flag
     * is false here and true in AdvertiseListener, and -1 is the same value passed on start
     * success.
     */
    public BluetoothResult stopAdvertising() {
        if (adapter == null || getAdvertiser() == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        advertiser.stopAdvertising(advertiseCallback);
        advertising = false;
        if (this.serverCallback != null) {
            this.serverCallback.onAdvertiseResult(false, true, -1);
        }
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * Safe to call before init or after reset because BleScanner ignores it until a scan has
     * started and never uses the adapter argument.
     */
    public void stopScan() {
        scanner.stopScan(adapter);
        scanning = false;
    }

    /**
     * Server-side send: the listener is stored under the "n" key that onNotificationRequest later
     * looks up, and the server call takes the service UUID before the device identifier.
     */
    public void notifyCharacteristic(String serverIdentifier, String deviceIdentifier, String serviceUuid, String characteristicUuid, byte[] value, BitMapper listener) throws BluetoothException {
        GattServer gattServer = getServer(serverIdentifier);
        if (gattServer == null) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultServerNotFound);
        }
        putListener("n", deviceIdentifier, serviceUuid, characteristicUuid, listener);
        gattServer.notifyCharacteristic(serviceUuid, deviceIdentifier, characteristicUuid, value);
    }

    /**
     * Same pattern as readCharacteristic under the "w" prefix; the result comes back through
     * onCharacteristicWritten.
     */
    public void writeCharacteristic(String deviceIdentifier, String serviceUuid, String characteristicUuid, byte[] value, BitMapper listener) throws BluetoothException {
        GattDevice device = getConnectedDevice(deviceIdentifier);
        if (device == null) {
            throw new BluetoothException(BluetoothResult.BluetoothAdapterResultDeviceNotConnected);
        }
        putListener("w", deviceIdentifier, serviceUuid, characteristicUuid, listener);
        device.writeCharacteristic(serviceUuid, characteristicUuid, value);
    }

    @Override
    public void onCharacteristicRequest(GattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] array) {
        if (serverCallback != null) {
            serverCallback.onCharacteristicRequest(server, device, characteristic, array);
        }
    }

    /**
     * The key is rebuilt from the characteristic's own service and UUID through CounterStore, so
     * those strings must equal the ones the caller passed to setNotification, or the listener is
     * not found.
     */
    @Override
    public void onCharacteristicChanged(GattDevice gatt, BluetoothGattCharacteristic characteristic, boolean success) {
        BitMapper listener = getListener("n", gatt.getIdentifier(), CounterStore.getServiceUuid(characteristic.getService()), CounterStore.getCharacteristicUuid(characteristic));
        if (listener == null) {
            return;
        }
        listener.onDeviceResult(gatt, characteristic, success);
    }

    @Override
    public void onServerConnectionChange(GattServer server, BluetoothDevice device, int status) {
        if (serverCallback != null) {
            serverCallback.onConnectionStateChange(server, device, status);
        }
    }

    @Override
    public void onMtuChanged(GattDevice gatt, int mtu, int status) {
        if (deviceCallback != null) {
            deviceCallback.onMtuChanged(gatt, mtu, status);
        }
    }

    @Override
    public void onNotificationRequest(
            GattServer server,
            BluetoothDevice device,
            BluetoothGattCharacteristic characteristic,
            boolean enabled) {

        // The device part comes from the raw BluetoothDevice here, so it must equal the
        // deviceIdentifier given to notifyCharacteristic.
        BitMapper listener = getListener(
                "n",
                CounterStore.getDeviceIdentifier(device),
                CounterStore.getServiceUuid(characteristic.getService()),
                CounterStore.getCharacteristicUuid(characteristic));
        if (listener == null) {
            return;
        }
        listener.onServerResult(server, device, characteristic, enabled);
    }

    /**
     * A known identifier reuses its GattDevice, so repeated scan hits update RSSI and manufacturer
     * data in place; deviceCallback fires on every hit, not only the first.
     */
    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi, Map<Integer, byte[]> manufacturerData) {
        String deviceIdentifier = CounterStore.getDeviceIdentifier(device);
        GattDevice gattDevice = devices.get(deviceIdentifier);
        if (gattDevice == null) {
            gattDevice = new GattDevice(device, this);
            devices.put(deviceIdentifier, gattDevice);
        }
        gattDevice.setRssi(rssi);
        gattDevice.setManufacturerData(manufacturerData);
        if (deviceCallback != null) {
            deviceCallback.onDeviceDiscovered(gattDevice);
        }
    }

    @Override
    public void onCharacteristicRead(GattDevice gatt, BluetoothGattCharacteristic characteristic) {
        if (deviceCallback != null) {
            deviceCallback.onCharacteristicRead(gatt, characteristic);
        }
    }

    @Override
    public void onDeviceDisconnected(GattDevice device) {
        // The entry stays in devices, so the device can be connected again by identifier without a
        // new scan.
        connectedDevices.remove(device.getIdentifier());
        if (deviceCallback != null) {
            deviceCallback.onDeviceDisconnected(device);
        }
    }

    @Override
    public void onCharacteristicReadResult(GattDevice gatt, BluetoothGattCharacteristic characteristic, boolean success) {
        // Only the "r" listener gets the result; the separate onCharacteristicRead event goes to
        // deviceCallback instead.
        BitMapper listener = getListener("r", gatt.getIdentifier(), CounterStore.getServiceUuid(characteristic.getService()), CounterStore.getCharacteristicUuid(characteristic));
        if (listener == null) {
            return;
        }
        listener.onDeviceResult(gatt, characteristic, success);
    }

    @Override
    public void onConnectionResult(GattDevice gatt, int status, boolean success) {
        if (deviceCallback != null) {
            deviceCallback.onConnectionResult(gatt, status, success);
        }
    }

    @Override
    public void onDeviceClosed(GattDevice device) {
        // Same cleanup as a disconnect, so a closed device no longer counts as connected.
        connectedDevices.remove(device.getIdentifier());
        if (deviceCallback != null) {
            deviceCallback.onDeviceClosed(device);
        }
    }

    @Override
    public void onServerConnected(GattServer server, BluetoothDevice device) {
        // Stores the server under its own identifier before notifying, so the callback can already
        // reach it through getServer.
        servers.put(server.getIdentifier(), server);
        if (serverCallback != null) {
            serverCallback.onServerConnected(server, device);
        }
    }

    @Override
    public void onServerDisconnected(GattServer server, BluetoothDevice device) {
        servers.put(server.getIdentifier(), server);
        if (serverCallback != null) {
            serverCallback.onServerDisconnected(server, device);
        }
    }

    @Override
    public void onCharacteristicWritten(GattDevice gatt, BluetoothGattCharacteristic characteristic, boolean success) {
        BitMapper listener = getListener("w", gatt.getIdentifier(), CounterStore.getServiceUuid(characteristic.getService()), CounterStore.getCharacteristicUuid(characteristic));
        if (listener == null) {
            return;
        }
        listener.onDeviceResult(gatt, characteristic, success);
    }

    @Override
    public void onDeviceConnected(GattDevice device) {
        // The only place entries enter connectedDevices, so read, write, notification and
        // disconnect calls fail with DeviceNotConnected until this has run.
        connectedDevices.put(device.getIdentifier(), device);
        if (deviceCallback != null) {
            deviceCallback.onDeviceConnected(device);
        }
    }

    /**
     * Same checks and return codes as removeService; characteristics are passed through unchanged.
     */
    public BluetoothResult addService(String serverIdentifier, String serviceUuid, Boolean isPrimary, List<Map<String, Object>> characteristics) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        GattServer gattServer = getServer(serverIdentifier);
        if (gattServer == null) {
            return BluetoothResult.BluetoothAdapterResultServerNotFound;
        }
        gattServer.addService(serviceUuid, isPrimary, characteristics);
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * Closes each connected device, then forgets listeners and both device maps and clears
     * adapter, so adapter-checked methods return NotInit until init runs again; servers are kept.
     */
    public void reset() {
        for (Map.Entry<String, GattDevice> entry : connectedDevices.entrySet()) {
            GattDevice device = entry.getValue();
            device.close();
        }
        listeners.clear();
        connectedDevices.clear();
        devices.clear();
        adapter = null;
    }

    /**
     * Ok means the start was requested; the server reports connections through onServerConnected
     * and onServerConnectionChange.
     */
    public BluetoothResult startServer(String serverIdentifier) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        GattServer gattServer = getServer(serverIdentifier);
        if (gattServer == null) {
            return BluetoothResult.BluetoothAdapterResultServerNotFound;
        }
        gattServer.start();
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * The device must come from an earlier scan, since only onDeviceDiscovered adds entries to
     * devices.
     */
    public BluetoothResult connectDevice(String deviceIdentifier) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        GattDevice device = getDevice(deviceIdentifier);
        if (device == null) {
            return BluetoothResult.BluetoothAdapterResultDeviceNotFound;
        }
        // Already connected: just report the connection again
        GattDevice connectedDevice = connectedDevices.get(deviceIdentifier);
        // An entry that is still stored but no longer connected falls through to a fresh connect.
        if (connectedDevice != null && connectedDevice.isConnected()) {
            if (this.deviceCallback != null) {
                this.deviceCallback.onDeviceConnected(connectedDevice);
            }
            return BluetoothResult.BluetoothAdapterResultOk;
        }
        // Ok here means the attempt was started; the device enters connectedDevices only once
        // onDeviceConnected runs.
        device.connect(context);
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * Repeated calls with the same identifier keep the existing server; a new one is opened before
     * being stored.
     */
    public void addServer(String serverIdentifier) {
        GattServer gattServer = getServer(serverIdentifier);
        if (gattServer == null) {
            gattServer = new GattServer(serverIdentifier, this);
            gattServer.open(context);
            servers.put(serverIdentifier, gattServer);
        }
    }

    /**
     * Returns NotInit before init and ServerNotFound for an unknown identifier; otherwise the
     * request is passed on and Ok is returned.
     */
    public BluetoothResult connectServerDevice(String serverIdentifier, String deviceIdentifier) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        GattServer gattServer = getServer(serverIdentifier);
        if (gattServer == null) {
            return BluetoothResult.BluetoothAdapterResultServerNotFound;
        }
        gattServer.connectDevice(deviceIdentifier);
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    /**
     * Unlike disconnectDevice, the entry is removed right away; a known device that is not
     * connected is left alone and still yields Ok.
     */
    public BluetoothResult closeDevice(String deviceIdentifier) {
        if (adapter == null) {
            return BluetoothResult.BluetoothAdapterResultNotInit;
        }
        GattDevice gattDevice = getDevice(deviceIdentifier);
        if (gattDevice == null) {
            return BluetoothResult.BluetoothAdapterResultDeviceNotFound;
        }
        GattDevice connectedDevice = connectedDevices.get(deviceIdentifier);
        if (connectedDevice != null) {
            connectedDevice.close();
            connectedDevices.remove(deviceIdentifier);
        }
        return BluetoothResult.BluetoothAdapterResultOk;
    }

    public GattDevice getConnectedDevice(String deviceIdentifier) {
        return connectedDevices.get(deviceIdentifier);
    }

    public Collection<GattDevice> getConnectedDevices() {
        return connectedDevices.values();
    }

    /**
     * An inner class so it can set the outer advertising flag and reach serverCallback; only
     * onStartSuccess sets advertising.
     */
    protected class AdvertiseListener extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // A failed start leaves advertising unchanged and passes the platform error code on.
            if (serverCallback != null) {
                serverCallback.onAdvertiseResult(true, false, errorCode);
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertising = true;
            if (serverCallback != null) {
                serverCallback.onAdvertiseResult(true, true, -1);
            }
        }
    }

}
