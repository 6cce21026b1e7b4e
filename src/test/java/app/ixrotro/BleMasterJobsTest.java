package app.ixrotro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.protocol2.Frame;
import host.ExampleHost;
import host.Pty;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BLE master module's scan results reach the sensors' 0x0200 queries and age out. */
@RunWith(RobolectricTestRunner.class)
public class BleMasterJobsTest {
    final ExampleHost host = new ExampleHost();

    static final byte[] GAS = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 1, 2, 3, 4, 5, 6, 7, 8};
    static final byte[] TEMPERATURE = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 9, 0x0A, 0x0B, 0, 0, 0, 0, 0};

    @Test
    public void scannedSensorsAnswerTheirQueriesUntilTheDetectTaskDropsThem() throws Exception {
        Pty module = Pty.of("mid.dev.blemaster");
        System.setProperty("mid.storage", Files.createTempDirectory("blemaster").toString());
        host.start("app.plugin.BootPlugin");
        host.handle("com.tbbpower.plugin.method/com_lib openComAdapter {\"deviceValueList\":[6],"
                + "\"deviceList\":[[\"800300\",\"800400\",\"800500\"]],\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        host.handle("com.tbbpower.plugin.method/com_lib setCallback");

        // one scan finds a gas sensor (type 8004, 8 data bytes) and a temperature sensor (8005, 3 bytes)
        scan(module, "+SCAN:A1B2C3D4E5F6,80040102030405060708\r\n+SCAN:112233445566,8005090A0B\r\n");
        assertArrayEquals(GAS, sensors(0x800400));
        assertArrayEquals(TEMPERATURE, sensors(0x800500));

        // a second scan sees only the gas sensor: its age restarts, the temperature sensor drops out
        Thread.sleep(5000);
        scan(module, "+SCAN:A1B2C3D4E5F6,80040102030405060708\r\n");
        for (int i = 0; i < 80 && sensors(0x800500).length > 0; i++) Thread.sleep(100);
        assertEquals(0, sensors(0x800500).length);
        assertArrayEquals(GAS, sensors(0x800400));
    }

    /** CONTROL 0x800400 key 0 starts a scan; the module answers these lines, then OK. */
    void scan(Pty module, String found) throws Exception {
        int sent = module.got().length;
        Frame answer = send(0x40, new byte[]{0, (byte) 0x80, 0x04, 0x00, 0x00, 0x00});
        assertArrayEquals(new byte[]{0, 0}, answer.getPayload());
        byte[] command = "AT+SCAN=\r\n".getBytes(StandardCharsets.US_ASCII);
        Pty.await(() -> Pty.contains(Arrays.copyOfRange(module.got(), sent, module.got().length), command));
        module.send((found + "OK\r\n").getBytes(StandardCharsets.US_ASCII));
        Pty.await(() -> BleMasterPort.instance.lastCmd.isEmpty());
    }

    /** The sensor list of a device, from the data of its 0x0200 query reply. */
    byte[] sensors(int id) throws Exception {
        byte[] query = {0, (byte) (id >> 16), (byte) (id >> 8), 0, 0x02, 0x00, (byte) (id >> 16), (byte) (id >> 8), 0, 0x02, 0x00};
        byte[] reply = send(0x50, query).getPayload();
        return Arrays.copyOfRange(reply, 14, reply.length);
    }

    Frame send(int command, byte[] payload) throws Exception {
        int before = host.events().size();
        host.post(command, payload);
        for (byte[] event : host.events().subList(before, host.events().size())) {
            Frame answer = new Frame();
            answer.decode(event);
            if (answer.getCommand() == command + 1) return answer;
        }
        throw new AssertionError("no answer to " + Integer.toHexString(command));
    }
}
