package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.protocol2.Endpoint;
import app.protocol2.Frame;
import com.mibebex.mid.service.MainService;
import host.ExampleHost;
import host.Pty;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 17: the app-protocol jobs, postValue frames through the example host, answers from its events. */
@RunWith(RobolectricTestRunner.class)
public class AppProtocolJobsTest {
    static final int SYSTEM = 0xFFFF00;
    final ExampleHost host = new ExampleHost();

    @Test
    public void aSessionConnectsLogsInWithTheKey30CredentialAndKeepsAlive() throws Exception {
        MainService service = start("[0]", "[[\"3200\"]]", 0x3200);
        Frame connect = ask(0x10, new byte[0]);
        assertEquals(0x11, connect.getCommand());
        assertEquals(6, connect.getPayload().length);
        assertArrayEquals(new byte[]{0, 0}, Arrays.copyOf(connect.getPayload(), 2));
        // not logged in: a control is refused with 7
        assertArrayEquals(new byte[]{0, 7}, ask(0x40, control(SYSTEM, 53, new byte[]{3})).getPayload());
        byte[] credential = service.portMap.get(SYSTEM).getData(SYSTEM, 30);
        assertArrayEquals(new byte[]{0, 0}, ask(0x40, control(SYSTEM, 0x1000, credential)).getPayload());
        assertArrayEquals(new byte[]{0, 0}, ask(0x40, control(SYSTEM, 53, new byte[]{3})).getPayload());
        Frame heartbeat = ask(0xB0, new byte[0]);
        assertEquals(0xB1, heartbeat.getCommand());
        assertArrayEquals(new byte[]{0, 0}, heartbeat.getPayload());
    }

    // ---- helpers

    /** Starts MainService with these serial lines and device ids, waits for lastId's port, and takes the reports. */
    MainService start(String serials, String ids, int lastId) throws Exception {
        host.start("app.plugin.BootPlugin");
        host.handle("com.tbbpower.plugin.method/com_lib openComAdapter {\"deviceValueList\":" + serials
                + ",\"deviceList\":" + ids + ",\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        MainService service = MainService.getInstance();
        Pty.await(() -> service.devicePorts.containsKey(lastId));
        host.handle("com.tbbpower.plugin.method/com_lib setCallback");
        return service;
    }

    /** Posts one app frame and returns the first frame that came back after it (null when none did). */
    Frame ask(int command, byte[] payload) throws Exception {
        int before = host.events().size();
        post(frame(command, payload));
        List<byte[]> events = host.events();
        if (events.size() == before) return null;
        Frame answer = new Frame();
        answer.decode(events.get(before));
        return answer;
    }

    void post(byte[] bytes) throws Exception {
        host.handle("com.tbbpower.plugin.method/com_lib postValue {\"value\":\"hex:" + ExampleHost.hex(bytes) + "\"}");
    }

    static byte[] frame(int command, byte[] payload) {
        Frame frame = new Frame();
        frame.prepare(null, (short) command, payload, Endpoint.APP);
        return frame.encode(1);
    }

    /** A CONTROL/CONFIG body: a byte that is not read, the device id, the key, the value. */
    static byte[] control(int id, int key, byte[] value) {
        byte[] body = Arrays.copyOf(new byte[]{0, (byte) (id >> 16), (byte) (id >> 8), (byte) id, (byte) (key >> 8), (byte) key}, 6 + value.length);
        System.arraycopy(value, 0, body, 6, value.length);
        return body;
    }
}
