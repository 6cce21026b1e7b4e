package app.ixrotro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.device.DeviceDataManager;
import app.device.PowerStateHandler;
import app.protocol2.Endpoint;
import app.protocol2.Frame;
import app.util.ByteUtils;
import app.util.Checksum;
import callback.MediaCallback;
import com.mibebex.mid.service.MainService;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The port jobs, driven from the start: MainService is started once with a CAN line, an RS-485
 * line, the BLE slave and the database, each port's device file pointed by its mid.dev.* setting
 * at one end of a socat pseudo-terminal pair; the test plays the device on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class PortJobsTest {
    static final List<Process> SOCAT = new ArrayList<>();
    static MainService service;
    static Pty can, rs485, ble;
    static final List<byte[]> raw = new ArrayList<>();

    /** One socat pair: the port opens "a"; the test writes "b" and collects what the port writes. */
    static class Pty {
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        final OutputStream out;
        final String a;

        Pty(File dir, String name) throws Exception {
            a = dir + "/" + name + "-a";
            String b = dir + "/" + name + "-b";
            Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                    .redirectErrorStream(true).start();
            SOCAT.add(p);
            await(() -> new File(a).exists() && new File(b).exists());
            out = new FileOutputStream(b);
            FileInputStream in = new FileInputStream(b);
            Thread t = new Thread(() -> {
                byte[] buf = new byte[256];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) synchronized (got) { got.write(buf, 0, n); }
                } catch (Exception e) {
                    // the pair is gone
                }
            });
            t.setDaemon(true);
            t.start();
        }

        byte[] got() {
            synchronized (got) { return got.toByteArray(); }
        }

        void send(byte[] data) throws Exception {
            out.write(data);
            out.flush();
        }
    }

    /** Waits up to 4 s; Android's clock, which the service's loopers run on, keeps pace. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return true;
        }
        return false;
    }

    /** Starts MainService once, as BootPlugin.openComAdapter does, with its port files here. */
    static synchronized MainService start() throws Exception {
        if (service != null) return service;
        File dir = Files.createTempDirectory("ports").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> SOCAT.forEach(Process::destroy)));
        can = new Pty(dir, "can");
        rs485 = new Pty(dir, "rs485");
        ble = new Pty(dir, "ble");
        System.setProperty("mid.dev.socketcan", can.a);
        System.setProperty("mid.dev.rs4851", rs485.a);
        System.setProperty("mid.dev.ttyS3", ble.a);
        System.setProperty("mid.storage", dir.getPath());
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra("serList", new ArrayList<>(Arrays.asList(0, 1, 5, 9)));
        intent.putExtra("devList0", new int[]{0x4c00});
        intent.putExtra("devList1", new int[]{0x3201});
        intent.putExtra("devList5", new int[0]);
        intent.putExtra("devList9", new int[0]);
        service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
        service.setCallback(new MediaCallback() {
            public void onSendData(byte[] data) {}
            public void onRawData(byte[] data) { synchronized (raw) { raw.add(data); } }
            public void onPushProgress(int h, byte t, int s, int e, int p) {}
            public void onUpgradeProgress(int s, byte k, int i, int l, int z) {}
            public void onKeyAction(int k) {}
            public void onMediaStateChanged(int s, String p, int c) {}
            public void onEvent(int e) {}
        });
        await(() -> service.channelPorts.get(9) != null && service.portMap.get(0x3201) != null);
        return service;
    }

    @Test
    public void canRecordOnSocketCanPortReachesItsDevice() throws Exception {
        start();
        await(() -> SocketCanPort.instance.running && PowerStateHandler.instance != null);
        // frame 0x0637, bit 1 of byte 0 set: field 0x1000 of table 0x4c00 becomes 1
        byte[] record = ByteBuffer.allocate(24).putInt(0x0637).putInt(0).putInt(0).putInt(0)
                .put(new byte[]{2, 0, 0, 0, 0, 0, 0, 0}).array();
        can.send(record);
        await(() -> PowerStateHandler.instance.getDataTable().get(0x4c00).get(0x1000)[0] == 1);
    }

    @Test
    public void rs485ReplyToThePollReachesTheDevice() throws Exception {
        start();
        DeviceDataManager device = DeviceDataManager.getInstance(null);
        // the poll of device 0x3201 (address 0x42) goes out on the line, its CRC appended
        byte[] poll = {0x7E, (byte) 0xFF, 0x42, 0x03, 0x00, 0x08, 0, 0};
        device.appendChecksum(poll);
        await(() -> contains(rs485.got(), poll));
        assertFalse(device.isConnected(0x3201));
        // a reply with a bad CRC is dropped; the good one marks the device connected
        byte[] reply = {0x7E, 0x42, 0x00, 0x03, 0x00, 0x00, 0, 0};
        rs485.send(reply);
        Thread.sleep(100);
        assertFalse(device.isConnected(0x3201));
        byte[] crc = ByteUtils.shortToBytes(Checksum.compute(reply, reply.length - 2));
        reply[6] = crc[0];
        reply[7] = crc[1];
        rs485.send(reply);
        await(() -> device.isConnected(0x3201));
    }

    @Test
    public void queryWithParametersTo0xFFFF00GetsItsAnswer() throws Exception {
        start();
        await(() -> ScreenPort.instance != null && service.portMap.get(0xFFFF00) != null);
        // command 0x021A (538) of device 0xFFFF00, no parameters
        byte[] payload = {0, (byte) 0xFF, (byte) 0xFF, 0, 0x02, 0x1A, 0};
        Frame frame = new Frame();
        frame.prepare(null, (short) 0xde, payload, Endpoint.APP);
        ScreenPort.instance.handleBytes(frame.encode(1));
        await(() -> { synchronized (raw) { return !raw.isEmpty(); } });
        Frame answer = new Frame();
        answer.decode(raw.get(0));
        assertEquals(0xdf, answer.getCommand());
        // status 0, the query's id and command, 00 01, then the two bytes of field 538
        assertArrayEquals(new byte[]{0, 0, (byte) 0xFF, (byte) 0xFF, 0, 0x02, 0x1A, 0, 1, 0, 0}, answer.getPayload());
    }

    @Test
    public void bleSlaveReaderGoesOnAfterAnIdleRead() throws Exception {
        start();
        // the port opened the module's line and sent "+++"; its reader sits idle until the module
        // announces itself, and the port goes on with AT+GMR
        await(() -> new String(ble.got()).contains("+++"));
        Thread.sleep(50);
        ble.send("\r\nready\r\n".getBytes());
        await(() -> new String(ble.got()).contains("AT+GMR\r\n"));
    }

    @Test
    public void databaseChecksTablesAndColumns() throws Exception {
        start();
        assertEquals(3, service.initPort());
        DataBasePort port = (DataBasePort) service.channelPorts.get(9);
        assertEquals(0, port.checkTable("index_table"));
        assertTrue(port.checkTable("no_such_table") < 0);
        assertEquals(0, port.checkColumn("index_table", "tablename"));
        assertTrue(port.checkColumn("index_table", "no_such_column") < 0);
        assertTrue(port.checkColumn("no_such_table", "tablename") < 0);
    }
}
