/*
 * Drives PeripheralManager through Robolectric's Bluetooth shadows in two roles. As a central it
 * scans, connects, and then reads, writes and subscribes to a remote characteristic. As a GATT
 * server it publishes a service, answers a remote device's writes and advertises. setUp grants the
 * Bluetooth permissions, switches the shadow adapter on and registers one Events recorder as both
 * device and server callback. Every Events instance, including those passed to single calls,
 * appends to the shared events list, so each test ends by comparing the whole sequence of
 * callbacks in the order they must arrive.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PeripheralManagerTest {
    /**
     * Full 128-bit forms of the short ids 180d and 2a37; the tests pass both forms and expect them
     * to name the same service and characteristic.
     */
    private static final String SVC = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String CHR = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * A fresh list for each test, since JUnit builds a new instance of this class for every test
     * method.
     */
    private final List<String> events = new ArrayList<>();
    private PeripheralManager manager;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = new PeripheralManager(app);
        assertTrue(manager.init());
        Events recorder = new Events();
        manager.setDeviceCallback(recorder);
        manager.setServerCallback(recorder);
    }

    @Test
    public void scanConnectsAndReadsWritesAndNotifiesCharacteristic() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Complete 16-bit service list {0x180D}, then manufacturer 0x1234 with payload {0xAA}
        byte[] record = {3, 3, 0x0D, 0x18, 4, (byte) 0xFF, 0x34, 0x12, (byte) 0xAA};
        // The result is queued in the scanner shadow before the scan starts; its service id 0x180D
        // matches the SVC filter, and -50 is the RSSI checked below.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        manager.startScan(Collections.singletonList(SVC));
        assertFalse(manager.isAdvertising());
        // The manufacturer map is keyed by the company id read low byte first, so the record bytes
        // 0x34 0x12 give key 0x1234.
        GattDevice found = manager.getDevice(ADDRESS);
        assertEquals(-50, found.getRssi());
        assertArrayEquals(new byte[]{(byte) 0xAA}, found.getManufacturerData().get(0x1234));

        assertEquals(BluetoothResult.BluetoothAdapterResultOk, manager.connectDevice(ADDRESS));
        // connectDevice opened exactly one GATT client on the remote device, and its shadow plays
        // the remote side from here on.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(CounterStore.parseUuid(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CounterStore.parseUuid("2a37"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // This is the client configuration descriptor that setNotification writes, and its value
        // is checked after that call.
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattDevice.CLIENT_CONFIG, 0));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        // Reporting the connection moves the device to the connected set, and the connected entry
        // is the very object the scan produced.
        shadowGatt.notifyConnection(ADDRESS);
        assertSame(found, manager.getConnectedDevice(ADDRESS));

        // A read returns this characteristic's value, which gives the [1, 2] in the events.
        characteristic.setValue(new byte[]{1, 2});
        manager.readCharacteristic(ADDRESS, SVC, CHR, new Events());
        manager.writeCharacteristic(ADDRESS, SVC, CHR, new byte[]{3}, new Events());
        assertArrayEquals(new byte[]{3}, shadowGatt.getLatestWrittenBytes());
        manager.setNotification(ADDRESS, SVC, CHR, true, new Events());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(GattDevice.CLIENT_CONFIG).getValue());
        // name() prints characteristic.getValue() rather than the bytes passed with the change, so
        // the value is set first to get [9] in the events.
        characteristic.setValue(new byte[]{9});
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{9});
        // 2a38 is on no service of the remote. An AssertionError is not a BluetoothException, so
        // if no exception comes, the test fails here.
        try {
            manager.readCharacteristic(ADDRESS, SVC, "2a38", new Events());
            throw new AssertionError("read of a missing characteristic was issued");
        } catch (BluetoothException e) {
            assertEquals(BluetoothResult.BluetoothAdapterResultCharacteristicsNotFound, e.error);
        }
        manager.disconnectDevice(ADDRESS);
        assertNull(manager.getConnectedDevice(ADDRESS));
        // The expected order is discovery, connection result and connected, then the read seen
        // both as onCharacteristicRead and as onDeviceResult, then results with [3] and [9], and
        // finally disconnected with no closed event.
        assertEquals(List.of("discovered " + ADDRESS, "connection true", "connected", "read 2a37 [1, 2]", "device 2a37 [1, 2] true",
                "device 2a37 [3] true", "device 2a37 [9] true", "disconnected"), events);
    }

    @Test
    public void serverPublishesServiceAnswersRemoteDevicesAndAdvertises() throws Exception {
        manager.addServer("srv");
        // A characteristic is described by a map of uuid, permissions and properties; the short
        // ids 180d and 2a37 must expand to the full SVC and CHR looked up below.
        manager.addService("srv", "180d", true, List.of(Map.of("uuid", "2a37", "permissions", BluetoothGattCharacteristic.PERMISSION_WRITE,
                "properties", BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        GattServer gattServer = manager.getServer("srv");
        // Reads GattServer's private field named server by reflection, so renaming that field
        // breaks this test.
        BluetoothGattServer server = ReflectionHelpers.getField(gattServer, "server");
        // addService alone leaves the platform server without the service; it appears only after
        // startServer.
        assertNull(server.getService(CounterStore.parseUuid(SVC)));
        assertEquals(BluetoothResult.BluetoothAdapterResultOk, manager.startServer("srv"));
        BluetoothGattCharacteristic characteristic = server.getService(CounterStore.parseUuid(SVC)).getCharacteristic(CounterStore.parseUuid(CHR));

        BluetoothDevice remote = adapter.getRemoteDevice(ADDRESS);
        shadowOf(server).notifyConnection(remote);
        // The arguments are request id 1, not a prepared write, response needed, offset 0 and
        // value {5}; the recorded response carries that value.
        shadowOf(server).notifyOnCharacteristicWriteRequest(remote, 1, characteristic, false, true, 0, new byte[]{5});
        assertArrayEquals(new byte[]{5}, shadowOf(server).getResponses().get(0));
        // a long write in prepared fragments is stored whole, and the execute is answered too
        shadowOf(server).notifyOnCharacteristicWriteRequest(remote, 3, characteristic, true, true, 0, new byte[]{1, 2});
        shadowOf(server).notifyOnCharacteristicWriteRequest(remote, 4, characteristic, true, true, 2, new byte[]{3});
        gattServer.onExecuteWrite(remote, 5, true);
        assertArrayEquals(new byte[]{1, 2, 3}, characteristic.getValue());
        // There are four responses: the plain write, the two fragments and the execute.
        assertEquals(4, shadowOf(server).getResponses().size());
        manager.notifyCharacteristic("srv", ADDRESS, SVC, CHR, new byte[]{6}, new Events());
        // The remote enabling notifications through this descriptor is what the events record as
        // server 2a37 true.
        gattServer.onDescriptorWriteRequest(remote, 2, characteristic.getDescriptor(GattDevice.CLIENT_CONFIG), false, false, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        assertEquals(BluetoothResult.BluetoothAdapterResultOk,
                manager.startAdvertising("srv", 1, true, "mid", List.of("180d"), new byte[]{0x34, 0x12, 7}));
        // The advertising results arrive through the main looper, so it is run before counting
        // requests and checking isAdvertising.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(manager.isAdvertising());
        // isAdvertising turns false at once, before the looper runs, while the shadow's request
        // count drops only after the looper is idled.
        manager.stopAdvertising();
        assertFalse(manager.isAdvertising());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // The list starts with state 0, the status of the server's connection-state callback, and
        // both advertise results carry success true with error code -1.
        assertEquals(List.of("state 0", "server connected", "request 2a37 [5]", "request 2a37 [1, 2]", "request 2a37 [1, 2, 3]", "server 2a37 true", "advertise true true -1", "advertise false true -1"), events);
    }

    /**
     * Builds the short id plus value: substring(4, 8) of 00002a37-... gives 2a37, and a value {1,
     * 2} prints as [1, 2].
     */
    private static String name(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().substring(4, 8) + " " + java.util.Arrays.toString(characteristic.getValue());
    }

    private class Events implements DeviceCallback, ServerCallback, BitMapper {
        public void onDeviceDiscovered(GattDevice device) { events.add("discovered " + device.getIdentifier()); }
        public void onConnectionResult(GattDevice device, int status, boolean success) { events.add("connection " + success); }
        public void onDeviceConnected(GattDevice device) { events.add("connected"); }
        public void onDeviceDisconnected(GattDevice device) { events.add("disconnected"); }
        public void onDeviceClosed(GattDevice device) { events.add("closed"); }
        public void onMtuChanged(GattDevice device, int mtu, int status) { events.add("mtu " + mtu); }
        public void onCharacteristicRead(GattDevice device, BluetoothGattCharacteristic characteristic) { events.add("read " + name(characteristic)); }
        public void onConnectionStateChange(GattServer server, BluetoothDevice device, int status) { events.add("state " + status); }
        public void onServerConnected(GattServer server, BluetoothDevice device) { events.add("server connected"); }
        public void onServerDisconnected(GattServer server, BluetoothDevice device) { events.add("server disconnected"); }
        public void onCharacteristicRequest(GattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
            events.add("request " + name(characteristic));
        }
        public void onAdvertiseResult(boolean isStart, boolean success, int errorCode) { events.add("advertise " + isStart + " " + success + " " + errorCode); }
        public void onDeviceResult(GattDevice device, BluetoothGattCharacteristic characteristic, boolean success) {
            events.add("device " + name(characteristic) + " " + success);
        }
        public void onServerResult(GattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean enabled) {
            events.add("server " + characteristic.getUuid().toString().substring(4, 8) + " " + enabled);
        }
    }
}
