package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import app.protocol2.Endpoint;
import app.protocol2.Frame;
import app.util.Digests;
import com.mibebex.mid.service.MainService;
import host.ExampleHost;
import host.Pty;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The app-protocol jobs, postValue frames through the example host, answers from its events. */
@RunWith(RobolectricTestRunner.class)
public class AppProtocolJobsTest {
    static final int SYSTEM = 0xFFFF00;
    final ExampleHost host = new ExampleHost();

    @Test
    public void aSessionConnectsLogsInWithTheKey30CredentialAndKeepsAlive() throws Exception {
        start("[0]", "[[\"3200\"]]", 0x3200);
        Frame connect = ask(0x10, new byte[0]);
        assertEquals(0x11, connect.getCommand());
        assertEquals(6, connect.getPayload().length);
        assertArrayEquals(OK, Arrays.copyOf(connect.getPayload(), 2));
        // not logged in: a control is refused with 7
        assertArrayEquals(new byte[]{0, 7}, ask(0x40, control(SYSTEM, 53, new byte[]{3})).getPayload());
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 0x1000, read(SYSTEM, 30))).getPayload());
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 53, new byte[]{3})).getPayload());
        Frame heartbeat = ask(0xB0, new byte[0]);
        assertEquals(0xB1, heartbeat.getCommand());
        assertArrayEquals(OK, heartbeat.getPayload());
    }

    @Test
    public void commandPortControlsAndConfigTakeEffect() throws Exception {
        Pty rs485 = Pty.of("mid.dev.rs4851"), ble = Pty.of("mid.dev.blemaster");
        MainService service = start("[0,1,6]", "[[\"3200\"],[\"3201\"],[]]", 0x3201);
        login();
        // white list 536: key 53 of the system table is reported when it changes
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 536, new byte[]{1, 0, -1, -1, 0, 1, 0, 53})).getPayload());
        // screen timeout 53: code 3 is one minute, reported and read back
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 53, new byte[]{3})).getPayload());
        assertEquals(60000, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(Pty.contains(host.events().get(host.events().size() - 1), new byte[]{0, 1, 0, 53, 1, 3}));
        assertArrayEquals(new byte[]{3}, read(SYSTEM, 53));
        // CONFIG 0x30: the value comes scrambled with the session key
        assertArrayEquals(OK, ask(0x30, control(SYSTEM, 10, scramble(new byte[]{0x12, 0x34}))).getPayload());
        assertArrayEquals(new byte[]{0x12, 0x34}, read(SYSTEM, 10));
        // time sync, key 2: the time is kept under key 2
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 2, new byte[]{0x65, 0, 0, 1})).getPayload());
        assertArrayEquals(new byte[]{0x65, 0, 0, 1}, read(SYSTEM, 2));
        // pass-through 0xF300 to device 0x3201: the bytes after its id go out on its RS-485 line
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 0xF300, new byte[]{0, 0, 0x32, 1, 0x5A, 0x5B, 0x5C})).getPayload());
        Pty.await(() -> Pty.contains(rs485.got(), new byte[]{0x5A, 0x5B, 0x5C}));
        assertFalse(Pty.contains(rs485.got(), new byte[]{1, 0x5A, 0x5B, 0x5C}));
        // BLE scan, key 0: the module line gets the scan command
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 0, "MID".getBytes())).getPayload());
        Pty.await(() -> new String(ble.got()).contains("AT+SCAN=MID\r\n"));
        // module forward 0xF000: the raw bytes reach the app
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 0xF000, new byte[]{7, 8})).getPayload());
        assertTrue(host.events().stream().anyMatch(e -> Arrays.equals(e, new byte[]{0, 0, -1, -1, 0, 0, 1, -16, 0, 2, 7, 8})));
    }

    @Test
    public void commandPortQueriesAnswerTheSystemsValues() throws Exception {
        // the private partition (mid.private): the serial and the app version are read when the service starts
        File priv = Files.createTempDirectory("private").toFile(), sys = Files.createTempDirectory("sys").toFile();
        Files.write(new File(priv, "serialsFile").toPath(), "SN-0042\n".getBytes());
        Files.write(new File(priv, "application").toPath(), "app 2.1\n".getBytes());
        System.setProperty("mid.private", priv.getPath());
        System.setProperty("mid.sysfs", sys.getPath());
        start("[0]", "[[\"3200\"]]", 0x3200);
        login();
        assertArrayEquals(Arrays.copyOf("SN-0042".getBytes(), 30), read(SYSTEM, 16));
        assertArrayEquals(Arrays.copyOf("app 2.1".getBytes(), 30), read(SYSTEM, 38));
        // a new boot animation version (key 39) is written to the partition
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 39, "anim 3".getBytes())).getPayload());
        assertEquals("anim 3\n", new String(Files.readAllBytes(new File(priv, "bootanimation").toPath())));
        // /sys (mid.sysfs): the power GPIO of state 1 (PA12) set with 0x1009 and read with 293 (0 is high)
        File gpio = new File(sys, "class/gpio_sw/PA12/data");
        gpio.getParentFile().mkdirs();
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 0x1009, new byte[]{1})).getPayload());
        assertEquals("1\n", new String(Files.readAllBytes(gpio.toPath())));
        assertArrayEquals(new byte[]{0}, read(SYSTEM, 293));
        // the RTC battery (525): the text after the first colon, behind its length; no file gives length 0
        assertArrayEquals(new byte[]{0}, read(SYSTEM, 525));
        File battery = new File(sys, "class/rtc/rtc0/battery");
        battery.getParentFile().mkdirs();
        Files.write(battery.toPath(), "x:87%:y\n".getBytes());
        assertArrayEquals("\00387%".getBytes(), read(SYSTEM, 525));
        // the eMMC life (527) from byte 268 of the ext_csd hex dump
        File csd = new File(sys, "kernel/debug/mmc0/mmc0:0001/ext_csd");
        csd.getParentFile().mkdirs();
        Files.write(csd.toPath(), ("00".repeat(268) + "03" + "00".repeat(243)).getBytes());
        assertArrayEquals("\00720%~30%".getBytes(), read(SYSTEM, 527));
        byte[] names = read(SYSTEM, 0x127, 0x129);
        assertEquals(90, names.length);
        assertEquals(System.getProperty("os.version"), text(names, 0));
        assertEquals(Build.PRODUCT, text(names, 30));
        assertEquals(Build.VERSION.RELEASE, text(names, 60));
        // the input method: set with 0x1007, its package read with 0x20C
        byte[] ime = ("\0" + "org.mid.keys/.Ime").getBytes();
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 0x1007, ime)).getPayload());
        assertArrayEquals(("\014org.mid.keys").getBytes(), read(SYSTEM, 0x20C));
        // the query with parameters, 0xDE: file exists (0x212), files of a type (0x213), CRC32 of a zip (0x211)
        File dir = Files.createTempDirectory("files").toFile();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("x"));
            out.write("zip".getBytes());
        }
        new File(dir, "b.txt").createNewFile();
        String path = zip.getPath();
        assertArrayEquals(new byte[]{1}, query(0x212, ("\0" + path).getBytes()));
        assertArrayEquals(new byte[]{0}, query(0x212, ("\0" + path + "x").getBytes()));
        assertArrayEquals(new byte[]{0}, query(0x212, ("\0" + dir.getPath() + "/" + "x".repeat(150)).getBytes()));
        String folder = dir.getPath() + "/";
        byte[] list = query(0x213, ("\0" + (char) folder.length() + folder + "\4.zip").getBytes());
        assertArrayEquals(("\0\1" + (char) path.length() + path).getBytes(), list);
        CRC32 entries = new CRC32();
        entries.update(ByteBuffer.allocate(4).putInt((int) new ZipFile(zip).getEntry("x").getCrc()).array());
        assertArrayEquals(ByteBuffer.allocate(4).putInt((int) entries.getValue()).array(), query(0x211, ("\0" + path).getBytes()));
        assertArrayEquals(new byte[2], query(0x21A, new byte[0]));
    }

    @Test
    public void reconfiguringTheDevicesRebuildsTheTables() throws Exception {
        MainService service = start("[0]", "[[\"3200\"]]", 0x3200);
        login();
        // one line, code 0x1234, is no line: 6
        assertArrayEquals(new byte[]{0, 6}, ask(0x40, control(SYSTEM, 537, new byte[]{1, 0x12, 0x34, 1, 0, 0, 0x33, 0})).getPayload());
        // line code 0x0303 is serial 0 (CAN), now with device 0x3300 in place of 0x3200
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 537, new byte[]{1, 3, 3, 1, 0, 0, 0x33, 0})).getPayload());
        Pty.await(() -> service.portMap.containsKey(0x3300) && service.devicePorts.containsKey(0x4700));
        assertTrue(service.portMap.get(0x3300) instanceof InverterStore);
        assertNull(service.portMap.get(0x3200));
        assertEquals(Arrays.asList(0), service.serialList);
    }

    @Test
    public void controllerTasksGoToTheChosenControllerAndReturnItsBytes() throws Exception {
        Pty can = Pty.of("mid.dev.socketcan");
        start("[0]", "[[\"5200\"]]", 0x5200);
        login();
        // no controller chosen yet: 0x10
        assertArrayEquals(new byte[]{0, 0x10}, ask(0x50, range(SYSTEM, 0x201, 0x201)).getPayload());
        // key 46 chooses 0x5200, whose commands go out as CAN id 0x61E and whose answers come as 0x61F
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 46, new byte[]{0, 0, 0x52, 0})).getPayload());
        // the config read (0x201): the controller's nine bytes come back, the first three in the head frame
        int sent = records(can).size();
        host.post(0x50, range(SYSTEM, 0x201, 0x201));
        awaitRecord(can, sent, 0x61E);
        int before = host.events().size();
        can.send(record(0x61F, 16, 0, 133, 0, 9, 1, 2, 3));
        can.send(record(0x61F, 17, 0, 4, 5, 6, 7, 8, 9));
        assertArrayEquals(new byte[]{0, 0, -1, -1, 0, 2, 1, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9}, answer(before).getPayload());
        // the script read (0x207) asks with mode 1
        sent = records(can).size();
        host.post(0x50, range(SYSTEM, 0x207, 0x207));
        assertEquals(1, awaitRecord(can, sent, 0x61E).get(16));
        before = host.events().size();
        can.send(record(0x61F, 16, 0, 135, 0, 3, 7, 7, 7));
        can.send(record(0x61F, 17, 0, 0, 0, 0, 0, 0, 0));
        assertArrayEquals(new byte[]{0, 0, -1, -1, 0, 2, 7, 0, 1, 7, 7, 7}, answer(before).getPayload());
        // a write (key 34) reaches the controller, and its acknowledgement answers the app
        sent = records(can).size();
        host.post(0x40, control(SYSTEM, 34, new byte[]{0x44, 0x55}));
        assertEquals(0x4455, awaitRecord(can, sent, 0x61E).getShort(16));
        before = host.events().size();
        can.send(record(0x61F, 16, 0, 138, 0, 0, 0, 0, 0));
        assertArrayEquals(OK, answer(before).getPayload());
    }

    @Test
    public void harmlessMistakesAreAnsweredOrDropped() throws Exception {
        start("[0]", "[[\"3200\"]]", 0x3200);
        login();
        // an unknown command: 0x1e
        Frame unknown = ask(0x62, new byte[]{1});
        assertEquals(0x63, unknown.getCommand());
        assertArrayEquals(new byte[]{0, 0x1e}, unknown.getPayload());
        // an unknown key of a known device: 3
        assertArrayEquals(new byte[]{0, 3}, ask(0x40, control(SYSTEM, 999, new byte[]{1})).getPayload());
        // a device that isn't there: 0xf
        assertArrayEquals(new byte[]{0, 0xf}, ask(0x50, range(0x123400, 1, 1)).getPayload());
        // (a frame with a bad CRC is dropped: the spoiled block of the upload test)
    }

    @Test
    public void aChunkedUploadIsMergedAndCheckedByItsMd5() throws Exception {
        File dir = Files.createTempDirectory("download").toFile();
        System.setProperty("mid.download", dir.getPath() + "/");
        start("[0]", "[[\"3200\"]]", 0x3200);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        byte[] file = "hello, world".getBytes();
        String md5 = Digests.md5Hex(file);
        // the check (1): no such file yet, start at block 0
        assertArrayEquals(new byte[]{0, 0, 1, 0, 0, 0, 0}, ask(0xE0, transfer(1, md5)).getPayload());
        // blocks 2 and 0, then a spoiled block 1, which is dropped: the missing list (3) names 1
        host.post(0xE2, block(2, file));
        host.post(0xE2, block(0, file));
        byte[] spoiled = frame(0xE2, block(1, file));
        spoiled[spoiled.length - 5] ^= 1; // a byte of its data: the checksum no longer fits
        post(spoiled);
        assertArrayEquals(new byte[]{0, 0, 3, 0, 0, 0, 1}, ask(0xE0, transfer(3, md5)).getPayload());
        // with block 1 the merge (2) writes the file
        host.post(0xE2, block(1, file));
        assertArrayEquals(new byte[]{0, 0, 2}, ask(0xE0, transfer(2, md5)).getPayload());
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "up.bin").toPath()));
        // the same name with another MD5: the file there differs (19), and blocks that don't give that MD5 fail the merge (35)
        String other = Digests.md5Hex("other".getBytes());
        assertArrayEquals(new byte[]{0, 19, 1, 0, 0, 0, 0}, ask(0xE0, transfer(1, other)).getPayload());
        for (int i = 0; i < 3; i++) host.post(0xE2, block(i, file));
        assertArrayEquals(new byte[]{0, 35, 2}, ask(0xE0, transfer(2, other)).getPayload());
        // a merge whose file cannot be written (a folder stands in its place) fails too (35)
        new File(dir, "up.bin").delete();
        new File(dir, "up.bin/x").mkdirs();
        ask(0xE0, transfer(1, md5));
        for (int i = 0; i < 3; i++) host.post(0xE2, block(i, file));
        assertArrayEquals(new byte[]{0, 35, 2}, ask(0xE0, transfer(2, md5)).getPayload());
    }

    // ---- helpers

    static final byte[] OK = {0, 0};
    byte[] sessionKey;

    /** CONNECT, then the login with the key-30 credential. */
    void login() throws Exception {
        sessionKey = Arrays.copyOfRange(ask(0x10, new byte[0]).getPayload(), 2, 6);
        assertArrayEquals(OK, ask(0x40, control(SYSTEM, 0x1000, read(SYSTEM, 30))).getPayload());
    }

    /** The values of keys first..last of a device, by QUERY (0x50). */
    byte[] read(int id, int first, int last) throws Exception {
        byte[] range = range(id, first, last);
        byte[] answer = ask(0x50, range).getPayload();
        // status 0, the range (without its first byte), the count, the values
        assertArrayEquals(Arrays.copyOfRange(range, 1, 11), Arrays.copyOfRange(answer, 2, 12));
        return Arrays.copyOfRange(answer, 14, answer.length);
    }

    byte[] read(int id, int key) throws Exception {
        return read(id, key, key);
    }

    /** A query with parameters (0xDE) to the system device: the answer's value after its header. */
    byte[] query(int command, byte[] params) throws Exception {
        byte[] body = Arrays.copyOf(new byte[]{0, -1, -1, 0, (byte) (command >> 8), (byte) command, (byte) params.length}, 7 + params.length);
        System.arraycopy(params, 0, body, 7, params.length);
        Frame answer = ask(0xDE, body);
        assertEquals(0xDF, answer.getCommand());
        assertArrayEquals(new byte[]{0, 0, -1, -1, 0, (byte) (command >> 8), (byte) command, 0, 1}, Arrays.copyOf(answer.getPayload(), 9));
        return Arrays.copyOfRange(answer.getPayload(), 9, answer.getPayload().length);
    }

    /** What the app does to a CONFIG value: the inverse of Digests.unscramble with the session key. */
    byte[] scramble(byte[] value) {
        byte[] k = sessionKey, out = new byte[value.length];
        for (int i = 0; i < value.length; i++) out[i] = (byte) ~((((value[i] ^ k[0]) + k[1]) - k[2]) ^ k[3]);
        return out;
    }

    /** The zero-padded text of a 30-byte field. */
    static String text(byte[] data, int at) {
        return new String(data, at, 30).trim();
    }

    /** A QUERY body: a byte that is not read, then the first and last key, each after the device id. */
    static byte[] range(int id, int first, int last) {
        return new byte[]{0, (byte) (id >> 16), (byte) (id >> 8), (byte) id, (byte) (first >> 8), (byte) first,
                (byte) (id >> 16), (byte) (id >> 8), (byte) id, (byte) (last >> 8), (byte) last};
    }

    /** The first answer (a frame other than a 0xd6 report) among the events after number before, waiting for it. */
    Frame answer(int before) throws Exception {
        Frame[] found = {null};
        Pty.await(() -> {
            List<byte[]> events = host.events();
            for (byte[] event : events.subList(before, events.size())) {
                if (event[0] != (byte) 0xFE) continue;
                found[0] = new Frame();
                found[0].decode(event);
                if (found[0].getCommand() != 0xd6) return true;
            }
            return false;
        });
        return found[0];
    }

    /** The SocketCan records the port wrote (24 bytes each: canId, type, flag, extra, 8 data bytes). */
    static List<ByteBuffer> records(Pty can) {
        byte[] got = can.got();
        List<ByteBuffer> records = new ArrayList<>();
        for (int i = 0; i + 24 <= got.length; i += 24) records.add(ByteBuffer.wrap(got, i, 24).slice());
        return records;
    }

    /** The first record with this CAN id after the first `from` records, waiting for it. */
    static ByteBuffer awaitRecord(Pty can, int from, int canId) throws Exception {
        ByteBuffer[] found = {null};
        Pty.await(() -> {
            List<ByteBuffer> records = records(can);
            for (ByteBuffer r : records.subList(from, records.size())) if (found[0] == null && r.getInt(0) == canId) found[0] = r;
            return found[0] != null;
        });
        return found[0];
    }

    static byte[] record(int canId, int... data) {
        ByteBuffer record = ByteBuffer.allocate(24).putInt(canId).putInt(0).putInt(0).putInt(0);
        for (int b : data) record.put((byte) b);
        return record.array();
    }

    /** A file transfer command (0xE0) for up.bin, three blocks of four bytes. */
    static byte[] transfer(int type, String md5) {
        byte[] body = new byte[88];
        body[0] = (byte) type;
        System.arraycopy("up.bin".getBytes(), 0, body, 1, 6);
        body[51] = 4;
        body[55] = 3;
        System.arraycopy(md5.getBytes(), 0, body, 56, 32);
        return body;
    }

    /** Block i of a file (0xE2): its number, then its four bytes. */
    static byte[] block(int i, byte[] file) {
        return ByteBuffer.allocate(8).putInt(i).put(file, 4 * i, 4).array();
    }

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

    /** Posts one app frame and returns the answer to it. */
    Frame ask(int command, byte[] payload) throws Exception {
        int before = host.events().size();
        host.post(command, payload);
        return answer(before);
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
