package app.ixrotro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.protocol2.Frame;
import com.mibebex.mid.service.MainService;
import host.ExampleHost;
import host.Pty;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data-table jobs through the example host: fleet tables (0x102 sub-commands,
 * 0x104, 0x106, 0x108 on a CAN device played on a pseudo-terminal), history and sampled tables.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTableJobsTest {
    /** CAN device 0x3200's registers, which the pty plays (playDevice). */
    static final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    static Pty can;
    final ExampleHost host = new ExampleHost();

    /** The CAN pty, played as device 0x3200 from here on, and the database folder of this class. */
    static synchronized Pty can() throws Exception {
        if (can == null) {
            can = Pty.of("mid.dev.socketcan");
            System.setProperty("mid.storage", java.nio.file.Files.createTempDirectory("tables").toString());
            playDevice(can, registers);
        }
        return can;
    }

    /** Starts the host with device 0x3200 on the CAN line, whose registers first get these (register, value) pairs. */
    void startDevice3200(int... registerValues) throws Exception {
        can();
        for (int i = 0; i < registerValues.length; i += 2) registers.put(registerValues[i], registerValues[i + 1]);
        host.start("app.plugin.BootPlugin");
        open("[0]", "[[\"3200\"]]", 0x3200);
    }

    void open(String serials, String ids, int lastId) throws Exception {
        host.handle("com.tbbpower.plugin.method/com_lib openComAdapter {\"deviceValueList\":" + serials
                + ",\"deviceList\":" + ids + ",\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        MainService service = MainService.getInstance();
        Pty.await(() -> service.devicePorts.containsKey(lastId));
        host.handle("com.tbbpower.plugin.method/com_lib setCallback");
    }

    /** Sends an app frame to the host's port and returns the payload of its answer. */
    byte[] post(int command, byte[]... parts) throws Exception {
        int before = host.events().size();
        host.post(command, concat(parts));
        byte[][] answer = new byte[1][];
        Pty.await(() -> (answer[0] = find(before, command + 1)) != null);
        return answer[0];
    }

    /** The payload of the newest frame of this command (beginning so) that reached the host after the first `from` events. */
    byte[] find(int from, int command, byte... begin) {
        List<byte[]> events = host.events();
        byte[] found = null;
        for (byte[] event : events.subList(from, events.size())) {
            Frame frame = new Frame();
            frame.decode(event);
            byte[] p = frame.getPayload();
            if ((frame.getCommand() & 0xffff) == command && Arrays.equals(Arrays.copyOf(p, begin.length), begin)) found = p;
        }
        return found;
    }

    static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) buffer.put(p);
        return buffer.array();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static byte[] name(String name, int length) {
        return Arrays.copyOf(name.getBytes(), length);
    }

    /** A table descriptor: address5 | attributes, poll interval16, reply type | push seconds24 | flags | cache max, interval. */
    static byte[] descriptor(int address, int flags) {
        return bytes(1, 2, 3, 4, address, 1, 0, 100, 1, 0, 0, 1, flags, 0, 0);
    }

    /**
     * Plays CAN device 0x3200 (bus address 0x30) on the pty: each 03/03 read of one segment gets
     * its registers, each 06/06 write is stored and acknowledged.
     */
    static void playDevice(Pty can, Map<Integer, Integer> registers) {
        Thread device = new Thread(() -> {
            try {
                for (int done = can.got().length; ; Thread.sleep(5)) {
                    byte[] got = can.got();
                    for (; done + 24 <= got.length; done += 24) {
                        ByteBuffer record = ByteBuffer.wrap(got, done, 24);
                        if (record.getInt() != 0x1F4030FC) continue;
                        record.position(done + 16);
                        byte type = record.get(), sub = record.get();
                        record.getShort();
                        int register = record.getShort() & 0xffff, value = record.getShort() & 0xffff;
                        ByteBuffer reply = ByteBuffer.allocate(24).putInt(0x1F40FC30).putInt(0).putInt(0).putInt(0)
                                .put(type).put(sub).putShort((short) 0);
                        if (type == 3 && sub == 3) {
                            for (int i = 0; i < 2; i++) reply.putShort((short) (i < value ? registers.getOrDefault(register + i, 0) : -1));
                        } else if (type == 6 && sub == 6) {
                            registers.put(register, value);
                            reply.putInt(-1);
                        } else {
                            continue;
                        }
                        can.send(reply.array());
                    }
                }
            } catch (Exception e) {
                // the test is over
            }
        });
        device.setDaemon(true);
        device.start();
    }

    /** Sets the device time (CONTROL key 2 of 0xFFFF00), turns history on (key 31 = 1) and plays a power record of 0x3300. */
    void recordDay(int time, int discharge) throws Exception {
        assertArrayEquals(bytes(0, 0), post(0x40, bytes(0, 0xFF, 0xFF, 0, 0, 2), ByteBuffer.allocate(4).putInt(time).array()));
        assertArrayEquals(bytes(0, 0), post(0x40, bytes(0, 0xFF, 0xFF, 0, 0, 31, 1)));
        can().send(ByteBuffer.allocate(24).putInt(0x0627).putInt(0).putInt(0).putInt(0)
                .put(bytes(0, 0, 0, 0, discharge >> 8, discharge, 0, 0)).array());
    }

    /** The 0xda answer for field 325 (invdischarge) of 0x3300 between two times, once it has count rows. */
    byte[] history(int begin, int end, int count) throws Exception {
        byte[] query = concat(ByteBuffer.allocate(8).putInt(begin).putInt(end).array(), bytes(1, 0, 0, 0x33, 0, 1, 0x45));
        byte[] answer = post(0xda, query);
        for (int i = 0; i < 20 && (answer.length < 10 || answer[9] != count); i++) answer = post(0xda, query);
        return answer;
    }

    @Test
    public void historyIsWrittenAndQueriedAlsoAfterASecondOpen() throws Exception {
        can();
        DataBasePort.instance = null; // a fresh process: the database port takes this run's devices
        host.start("app.plugin.BootPlugin");
        String ids = "[[\"3300\"],[]]";
        open("[0,9]", ids, 0x3300);
        host.handle("com.tbbpower.plugin.method/com_lib startDataBase {\"dataBaseFormCode\":[1]}");
        assertTrue(host.out.contains("reply startDataBase: 3"));
        int day = 1_700_006_400;
        recordDay(day + 60, 0x0102);
        // field 325 of 0x3300, two bytes: one row at the day's start
        assertArrayEquals(bytes(0, 0, 0, 0x33, 0, 1, 0x45, 2, 0, 1, 0x65, 0x54, 0x0A, 0, 1, 2),
                history(day, day + 2 * 86400, 1));
        // 0xdc: the table of type 0x33 is there, 0x9999 is missing
        assertArrayEquals(bytes(0, 0x1C, 0x99, 0x99), post(0xdc, bytes(1, 0, 0x33, 0, 0, 0, 0x99, 0x99, 0, 0, 0)));
        // the app opens the service again: history goes on
        open("[0,9]", ids, 0x3300);
        host.handle("com.tbbpower.plugin.method/com_lib startDataBase {\"dataBaseFormCode\":[1]}");
        recordDay(day + 86400 + 60, 0x0304);
        byte[] rows = history(day, day + 2 * 86400, 2);
        assertArrayEquals(bytes(0x65, 0x54, 0x0A, 0, 1, 2, 0x65, 0x55, 0x5B, 0x80, 3, 4), Arrays.copyOfRange(rows, 10, rows.length));
    }

    @Test
    public void sampledTablesKeepTheirRowLimitAndAreSearched() throws Exception {
        can();
        registers.put(0x1100, 5);
        host.start("app.plugin.BootPlugin");
        open("[0,9]", "[[\"3200\"],[]]", 0x3200);
        host.handle("com.tbbpower.plugin.method/com_lib startDataBase {\"dataBaseFormCode\":[1]}");
        assertTrue(host.out.contains("reply startDataBase: 3"));
        // register 0x1100 of device 0x3200 (unit code 3: scale 1) is read into the cache
        assertArrayEquals(bytes(0, 0), post(0x106, descriptor(0x30, 0), bytes(0, 0x32, 0, 0x11, 0, 0x07, 3)));
        assertArrayEquals(bytes(0, 0, 0, 5), post(0x108, bytes(0, 0x32, 0, 0, 0x11, 0, 0x11, 0)));
        // table "samples": at most 2 rows, a row every second (phone clock) with the register as "value"
        assertArrayEquals(bytes(0, 0), post(0x10a, name("samples", 15), bytes(0, 0, 0, 2, 0, 0, 1, 1),
                name("value", 20), bytes(0, 0x32, 0, 0x11, 0, 1)));
        Thread.sleep(4500);
        byte[] rows = post(0x10c, name("samples", 15), bytes(0, 0, 0, 0, 0x7F, 0, 0, 0, 0), name("value", 20));
        assertEquals(2 + 2 * 10, rows.length);
        int newest = ByteBuffer.wrap(rows, 12, 4).getInt();
        assertEquals(newest - 1, ByteBuffer.wrap(rows, 2, 4).getInt());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - newest) < 5);
        assertArrayEquals(bytes(1, 4, 0, 0, 0, 5), Arrays.copyOfRange(rows, 16, 22));
    }

    @Test
    public void conversionTablesReadWriteAndPushTheDeviceRegisters() throws Exception {
        startDevice3200(0x1000, 0x0102, 0x1001, 0x0304);
        // a table on registers 0x1000-0x1001 of device 0x3200 (two-byte units), pushed every second
        byte[] registerTable = concat(descriptor(0x20, 4), bytes(0, 0x32, 0, 0x10, 0, 0x07, 0, 0x10, 1, 0x07, 0));
        int before = host.events().size();
        assertArrayEquals(bytes(0, 0), post(0x106, registerTable));
        byte[][] push = new byte[1][];
        Pty.await(() -> (push[0] = find(before, 0xd6, bytes(3, 0, 1, 2, 3, 4, 0x20))) != null && push[0][11] != 0);
        assertArrayEquals(bytes(1, 2, 3, 4), Arrays.copyOfRange(push[0], 11, 15));
        // 0x108: read both registers, write one, read it back; a short request and an unknown device
        assertArrayEquals(bytes(0, 0, 1, 2, 3, 4), post(0x108, bytes(0, 0x32, 0, 0, 0x10, 0, 0x10, 1)));
        assertArrayEquals(bytes(0, 0), post(0x108, bytes(0, 0x32, 0, 1, 0x10, 0, 0x10, 0, 0x0A, 0x0B)));
        assertEquals(Integer.valueOf(0x0A0B), registers.get(0x1000));
        assertArrayEquals(bytes(0, 0, 0x0A, 0x0B), post(0x108, bytes(0, 0x32, 0, 0, 0x10, 0, 0x10, 0)));
        assertArrayEquals(bytes(0, 4), post(0x108, bytes(0, 0x32, 0, 0)));
        assertArrayEquals(bytes(0, 0xF0), post(0x108, bytes(0, 0x45, 0, 0, 0x10, 0, 0x10, 0)));
        // 0x104: a table is taken once; the second time it is already there
        assertArrayEquals(bytes(0, 0), post(0x104, registerTable));
        assertArrayEquals(bytes(0, 3), post(0x104, registerTable));
        assertArrayEquals(bytes(0, 0), post(0x104, concat(descriptor(0x21, 0), bytes(0, 0x32, 0, 0x10, 0, 0x07, 0))));
    }

    @Test
    public void conversionTablesAboveRegister0x8000AreRead() throws Exception {
        startDevice3200(0x9000, 0x0102, 0x9001, 0x0304);
        int before = host.events().size();
        assertArrayEquals(bytes(0, 0), post(0x106, descriptor(0x22, 4), bytes(0, 0x32, 0, 0x90, 0, 0x07, 0, 0x90, 1, 0x07, 0)));
        byte[][] push = new byte[1][];
        Pty.await(() -> (push[0] = find(before, 0xd6, bytes(3, 0, 1, 2, 3, 4, 0x22))) != null && push[0][11] != 0);
        assertArrayEquals(bytes(1, 2, 3, 4), Arrays.copyOfRange(push[0], 11, 15));
    }

    @Test
    public void conversionTablesKeepTheirUpdateTimeWhenAnotherTablesUnitChanges() throws Exception {
        startDevice3200(0x1003, 0x0506, 0x1005, 0x0708);
        // table 0x23 on register 0x1003 is first read at device time 1000, table 0x24 on 0x1005 at 2000
        int[] times = {1000, 2000};
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(bytes(0, 0), post(0x40, bytes(0, 0xFF, 0xFF, 0, 0, 2), ByteBuffer.allocate(4).putInt(times[i]).array()));
            assertArrayEquals(bytes(0, 0), post(0x106, descriptor(0x23 + i, 0), bytes(0, 0x32, 0, 0x10, 3 + 2 * i, 0x07, 0)));
            byte[] content = post(0x102, bytes(3, 1, 2, 3, 4, 0x23 + i));
            for (int n = 0; n < 50 && content[13] == 0; n++, Thread.sleep(100)) content = post(0x102, bytes(3, 1, 2, 3, 4, 0x23 + i));
            assertEquals(times[i], ByteBuffer.wrap(content, 9, 4).getInt());
        }
        // the change read for table 0x24 leaves the unchanged unit of table 0x23 at its own time
        assertEquals(1000, ByteBuffer.wrap(post(0x102, bytes(3, 1, 2, 3, 4, 0x23)), 9, 4).getInt());
    }

    @Test
    public void fleetTablesAreCreatedWrittenReadConfiguredPushedAndDeleted() throws Exception {
        startDevice3200();
        byte[] address = bytes(1, 2, 3, 4, 0x10);
        // create: descriptor and one unit header (number 1, info 0x0F less 4: two bytes, read and write)
        assertArrayEquals(concat(bytes(0, 0, 5, 0), descriptor(0x10, 0), bytes(1, 0x0B, 0)),
                post(0x102, bytes(5), descriptor(0x10, 0), bytes(1, 0x0F, 0)));
        assertArrayEquals(bytes(0, 0, 5, 0xF0), post(0x102, bytes(5), descriptor(0x10, 0), bytes(1)));
        byte[] list = post(0x102, bytes(1));
        assertArrayEquals(bytes(0, 0, 1, 0), Arrays.copyOf(list, 4));
        assertTrue(Pty.contains(list, descriptor(0x10, 0)));
        assertArrayEquals(concat(bytes(0, 0, 2, 0), address, bytes(1, 0x0B, 0)), post(0x102, bytes(2), address));
        assertArrayEquals(bytes(0, 0, 2, 2), post(0x102, bytes(2, 9, 9, 9, 9, 9)));
        // write unit 1, then read it back
        assertArrayEquals(concat(bytes(0, 0, 7, 0), address, bytes(1, 1, 2, 0x12, 0x34)),
                post(0x102, bytes(7), address, bytes(1, 0, 2, 0x12, 0x34)));
        assertArrayEquals(bytes(0, 0, 7, 2), post(0x102, bytes(7, 9, 9, 9, 9, 9, 1, 0, 2, 0, 0)));
        byte[] content = post(0x102, bytes(3), address);
        assertArrayEquals(concat(bytes(0, 0, 3, 0), address), Arrays.copyOf(content, 9));
        assertArrayEquals(bytes(0x12, 0x34), Arrays.copyOfRange(content, 13, 15));
        assertArrayEquals(bytes(0, 0, 3, 2), post(0x102, bytes(3, 9, 9, 9, 9, 9)));
        // config: a push value of two bytes is refused; timed push every second is pushed with the content
        assertArrayEquals(bytes(0, 0, 4, 4), post(0x102, bytes(4), address, bytes(1, 2, 0, 1)));
        int before = host.events().size();
        assertArrayEquals(concat(bytes(0, 0, 4, 0), address, bytes(1, 0, 0, 1, 2, 4)),
                post(0x102, bytes(4), address, bytes(1, 3, 0, 0, 1, 2, 1, 4)));
        byte[][] push = new byte[1][];
        Pty.await(() -> (push[0] = find(before, 0xd6, concat(bytes(3, 0), address))) != null);
        assertArrayEquals(bytes(0x12, 0x34), Arrays.copyOfRange(push[0], 11, 13));
        // delete, then the table is gone
        assertArrayEquals(concat(bytes(0, 0, 6, 0), address), post(0x102, bytes(6), address));
        assertArrayEquals(bytes(0, 0, 6, 1), post(0x102, bytes(6), address));
        assertArrayEquals(bytes(0, 0, 3, 2), post(0x102, bytes(3), address));
    }
}
