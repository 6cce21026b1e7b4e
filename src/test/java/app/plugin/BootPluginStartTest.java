package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.device.DeviceDataManager;
import app.device.ReadOnlyStateHandler;
import app.ixrotro.Rs4851Port;
import app.ixrotro.Rs4852Port;
import com.mibebex.mid.service.MainService;
import host.ExampleHost;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootPluginStartTest {

    @Test
    public void openComAdapterStartsTheServiceWithItsPortsAndDevices() throws Exception {
        ExampleHost host = new ExampleHost();
        host.start("app.plugin.BootPlugin");
        host.handle("com.tbbpower.plugin.method/com_lib openComAdapter {\"deviceValueList\":[1,3],"
                + "\"deviceList\":[[\"3201\",\"3202\"],[\"5200\"]],\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        assertTrue(host.out.toString(), host.out.contains("reply openComAdapter: {}"));

        MainService service = MainService.getInstance();
        // HandleThread builds the tables; the RS485 device files are absent here, and it goes on.
        for (int i = 0; i < 100 && !service.devicePorts.containsKey(0x5200); i++) Thread.sleep(50);
        // The two given lines come first in their given order, and the list ends with a 0.
        assertEquals(Arrays.asList(1, 3, 0), service.serialList);
        assertTrue(service.channelPorts.get(1) instanceof Rs4851Port);
        assertTrue(service.channelPorts.get(3) instanceof Rs4852Port);
        // Both devices of one deviceList entry map to the same port object as their line, not to
        // copies.
        assertSame(service.channelPorts.get(1), service.devicePorts.get(0x3201));
        assertSame(service.channelPorts.get(1), service.devicePorts.get(0x3202));
        assertSame(service.channelPorts.get(3), service.devicePorts.get(0x5200));
        assertTrue(service.portMap.get(0x3201) instanceof DeviceDataManager);
        // shortPortMap is keyed by the top byte of the device id: 0x3201 gives 0x32, and that key
        // holds the same handler as portMap.
        assertSame(service.portMap.get(0x3201), service.shortPortMap.get((short) 0x32));
        assertTrue(service.portMap.get(0x5200) instanceof ReadOnlyStateHandler);
        // For 0x3202, the count map holds the id itself.
        assertEquals(Integer.valueOf(0x3202), service.deviceIdCountMap.get(0x3202));
    }
}
