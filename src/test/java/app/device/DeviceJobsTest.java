/*
 * Tests that start MainService by handling an openComAdapter call on the example host, then check
 * the maps the service fills and the state of the device objects it makes. start launches the
 * plugin and then calls open, which sends the call and waits for the port of the last listed id.
 * Each test then looks at portMap, shortPortMap, devicePorts and the device tables, or drives a
 * device directly with sendData. The rebuild test calls open a second time on a running host.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import host.ExampleHost;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device classes, driven from BootPlugin.openComAdapter through the example host. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * JUnit creates a new instance for each test, so every test starts the plugin on its own host.
     */
    final ExampleHost host = new ExampleHost();

    /** Starts MainService with these serial lines and device ids and waits for lastId's port. */
    MainService start(String serials, String ids, int lastId) throws Exception {
        // The plugin has to be running before openComAdapter is handled; open relies on that, so
        // it can only run again after start has run once.
        host.start("app.plugin.BootPlugin");
        return open(serials, ids, lastId);
    }

    MainService open(String serials, String ids, int lastId) throws Exception {
        // deviceValueList holds the serial line numbers and deviceList one array of hex id strings
        // per line, in the same order; with "[0,1,3]" the second array belongs to serial 1.
        host.handle("com.tbbpower.plugin.method/com_lib openComAdapter {\"deviceValueList\":" + serials
                + ",\"deviceList\":" + ids + ",\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        MainService service = MainService.getInstance();
        // Polls up to 100 times at 50 ms, about five seconds, because the port may appear only
        // after handle returns; lastId stands for the whole list.
        for (int i = 0; i < 100 && !service.devicePorts.containsKey(lastId); i++) Thread.sleep(50);
        // When the wait runs out, the test fails here instead of going on with a service that
        // lacks the port.
        assertTrue(service.devicePorts.containsKey(lastId));
        return service;
    }

    @Test
    public void eachDeviceIdGetsItsClassAndDefaultTable() throws Exception {
        // Each entry is "hexId SimpleClassName": the id builds the deviceList, and the name is
        // compared with the class made for that id.
        String[] expected = {"800100 CircleProtocol", "800300 BleDeviceHandler", "800400 DeviceProtocol",
                "800500 BasicDevice", "800600 SensorStateHandler", "800700 DcDcModule",
                "800C00 TemperatureStateHandler", "801000 MultiRecordProtocol", "801500 MeterRecordHandler",
                "0B00 WatchSyncManager", "0F00 PollingHandler", "1A00 CommandDispatchHandler",
                "3200 DeviceDataManager", "3300 InverterStore", "3600 StatusHandler", "3E00 ReadOnlyStateHandler",
                "4500 DeviceController", "4700 McuConfigModule", "4800 DeviceSettings", "4A00 BandSettingsProtocol",
                "4B00 ReadOnlyStateHandler", "4C00 PowerStateHandler", "4D00 TerminalStatus", "4E00 FaultWarnStore",
                "5200 ReadOnlyStateHandler", "5300 DeviceStateManager", "5500 StatusTracker",
                "5600 ConnectionManager", "5900 ChannelConfigHandler", "5B00 ReadOnlyStateHandler",
                "5C00 ReadOnlyStateHandler", "6600 DeviceInfoManager", "6C00 ThermostatHandler",
                "6F00 ControlHandler", "7000 SensorCache", "FF00 SensorDevice"};
        StringBuilder ids = new StringBuilder();
        // The separator depends on whether anything has been appended yet, so the result is
        // "800100","800300",… with no leading comma.
        for (String e : expected) ids.append(ids.length() > 0 ? ",\"" : "\"").append(e.split(" ")[0]).append('"');
        // Every expected id goes on serial 0, 4201 on serial 1 and 5C01 on serial 3, and the test
        // waits for 5C01.
        MainService service = start("[0,1,3]", "[[" + ids + "],[\"4201\"],[\"5C01\"]]", 0x5C01);

        for (String e : expected) {
            int id = Integer.parseInt(e.split(" ")[0], 16);
            BaseDevice device = service.portMap.get(id);
            assertEquals(e, e.split(" ")[1], device.getClass().getSimpleName());
            // shortPortMap is keyed by id >> 8 cast to short: 0x800100 gives 0x8001 and 0x3200
            // gives 0x32.
            assertSame(e, device, service.shortPortMap.get((short) (id >> 8)));
            assertSame(e, service.channelPorts.get(0), service.devicePorts.get(id));
            assertEquals(e, Integer.valueOf(id), service.deviceIdMap.get(id));
            // setSupport filled the default table (these two classes declare none)
            assertEquals(e, device instanceof McuConfigModule || device instanceof DeviceInfoManager,
                    device.getDataTable().get(id).isEmpty());
        }
        // 66 (0x42) shares the device of 50 and is kept under 50; serial 1 and 3 fill their own id maps
        assertSame(service.portMap.get(0x3200), service.portMap.get(0x4201));
        // 0x4201 >> 8 is 0x42, and the assertion above checks that this id reuses the object of
        // 0x3200.
        assertFalse(service.shortPortMap.containsKey((short) 0x42));
        assertEquals(Integer.valueOf(0x4201), service.deviceIdCountMap.get(0x4201));
        assertEquals(Integer.valueOf(0x5C01), service.deviceTimeMap.get(0x5C01));
        // The short key -1 holds the CommandPort.
        assertTrue(service.shortPortMap.get((short) -1) instanceof CommandPort);
        assertEquals(new HashSet<>(Arrays.asList(0x1000, 0x1001, 0x1002, 0x1003)),
                service.portMap.get(0x800500).getDataTable().get(0x800500).keySet());
        assertEquals(new HashSet<>(Arrays.asList(0x1000, 0x1001, 0x1002)),
                service.portMap.get(0x5C01).getDataTable().get(0x5C01).keySet());
    }

    @Test
    public void theTemperatureSensorDetectTaskAgesItsEntries() throws Exception {
        MainService service = start("[0]", "[[\"800500\"]]", 0x800500);
        BasicDevice sensor = (BasicDevice) service.portMap.get(0x800500);
        assertNotNull(sensor.detectExecutor);
        // Starting "old" at 4 means one more pass removes it, while "new" at 0 must only be
        // counted up.
        sensor.cacheMap.put("old", new byte[1]);
        sensor.expiryCount.put("old", new AtomicInteger(4));
        sensor.cacheMap.put("new", new byte[1]);
        sensor.expiryCount.put("new", new AtomicInteger(0));
        // a pass every two seconds: the fifth pass drops an entry, earlier ones count it up
        for (int i = 0; i < 80 && sensor.cacheMap.containsKey("old"); i++) Thread.sleep(50);
        assertFalse(sensor.cacheMap.containsKey("old"));
        assertFalse(sensor.expiryCount.containsKey("old"));
        assertTrue(sensor.cacheMap.containsKey("new"));
        // Checked with >= because the number of passes during the wait can vary.
        assertTrue(sensor.expiryCount.get("new").get() >= 1);
    }

    @Test
    public void aRebuildGivesEveryDeviceAWorkingHandlerAndRestartsTheDetectTask() throws Exception {
        String ids = "[[\"4800\",\"800500\",\"800600\",\"801000\",\"801500\"]]";
        MainService service = start("[0]", ids, 0x801500);
        BaseDevice sensor = service.portMap.get(0x800500);
        // The old scheduler is kept so that, after the rebuild, the test can check it was shut
        // down.
        ScheduledExecutorService oldSettingsScheduler = ((DeviceSettings) service.portMap.get(0x4800)).scheduler;
        // a second openComAdapter rebuilds the tables: every device is released and made again
        open("[0]", ids, 0x801500);
        // Waits until the sensor is a new object, not just until the port exists, so that the
        // checks below look at the rebuilt devices.
        for (int i = 0; i < 100 && (service.portMap.get(0x800500) == sensor || !service.devicePorts.containsKey(0x801500)); i++) {
            Thread.sleep(50);
        }
        for (int id : new int[]{0x800500, 0x800600, 0x801000, 0x801500}) {
            assertNotNull(Integer.toHexString(id), service.portMap.get(id).handler);
        }
        assertFalse(((BasicDevice) service.portMap.get(0x800500)).detectExecutor.isShutdown());
        // the settings device's executor is shut down with it, and the new one has its own running
        assertTrue(oldSettingsScheduler.isShutdown());
        assertFalse(((DeviceSettings) service.portMap.get(0x4800)).scheduler.isShutdown());
    }

    @Test
    public void aStatusFrameAnnouncingMoreChannelsThanAreMappedIsTaken() throws Exception {
        MainService service = start("[1]", "[[\"800300\"]]", 0x800300);
        BleDeviceHandler tpms = (BleDeviceHandler) service.portMap.get(0x800300);
        // already connected, so no status request goes out; a status reply as the RS485 line hands
        // it announces 9 channels of 13 bytes: the mapped ones are read, the others left out
        tpms.setConnectFlag(0x800300, tpms.getPrimaryId(), true);
        // A 9-byte header plus 9 channels of 13 bytes gives 126 bytes; byte 3 carries the data
        // length, 117.
        byte[] status = new byte[9 + 9 * 13];
        status[1] = 0x03;
        status[3] = 9 * 13;
        // All channel bytes are 1, so each mapped key should read back as the single byte {1}.
        Arrays.fill(status, 9, status.length, (byte) 1);
        tpms.sendData(2, 0x800300, 0, status);
        // map[0] is the key that each channel map fills in the device's table.
        for (int[] map : tpms.channelMaps) {
            assertArrayEquals(new byte[]{1}, tpms.getDataTable().get(0x800300).get(map[0]));
        }
    }

    @Test
    public void aStatusFrameBeforeThePowerFrameAndAMatchingBandReplyReportTheirItems() throws Exception {
        MainService service = start("[0]", "[[\"4500\",\"4A00\"]]", 0x4A00);
        BaseDevice controller = service.portMap.get(0x4500);
        // no 0x4B0 power frame came yet: 0x1005 waits, the other items are still reported
        controller.sendData(0, 0x4500, 0x4B4, new byte[]{0x64, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A});
        assertArrayEquals(new byte[]{2}, controller.getDataTable().get(0x4500).get(0x1006));
        // a query reply of 8 and 5000 (stored as 5) matches the targets it just set: 0x1001 is 0
        BaseDevice band = service.portMap.get(0x4A00);
        // Bytes 0,8 give 8 and 0x13,0x88 give 5000, which the existing comment says is stored as
        // 5; key 0x0001 therefore holds {0,5}.
        band.sendData(1, 0, 0, new byte[]{0x7e, (byte) 0xc1, (byte) 0xff, 3, 3, 0x0e, 0, 8, 0, 0, 0x13, (byte) 0x88, 0, 0});
        assertArrayEquals(new byte[]{0, 5}, band.getDataTable().get(0x4A00).get(0x0001));
        assertArrayEquals(new byte[]{0}, band.getDataTable().get(0x4A00).get(0x1001));
    }
}
