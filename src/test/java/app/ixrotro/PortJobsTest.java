package app.ixrotro;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.protocol2.Endpoint;
import app.protocol2.Frame;
import app.util.ByteUtils;
import app.util.Checksum;
import com.mibebex.mid.service.MainService;
import host.ExampleHost;
import host.Pty;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

/**
 * The device lines, driven through the example host: BootPlugin.openComAdapter starts MainService
 * with each port's device file pointed by its mid.dev.* setting at a pseudo-terminal, on whose
 * other end the test plays the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class PortJobsTest {
    static final String CHANNEL = "com.tbbpower.plugin.method/com_lib ";
    final ExampleHost host = new ExampleHost();

    /** Starts MainService with these serial lines and device ids, its reports sent to the host. */
    MainService start(String serials, String ids, int lastId) throws Exception {
        host.start("app.plugin.BootPlugin");
        host.handle(CHANNEL + "openComAdapter {\"deviceValueList\":" + serials + ",\"deviceList\":" + ids
                + ",\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        host.handle(CHANNEL + "setCallback");
        MainService service = MainService.getInstance();
        Pty.await(() -> service.devicePorts.containsKey(lastId));
        return service;
    }

    void post(int command, int... payload) throws Exception {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) payload[i];
        host.post(command, bytes);
    }

    /** How a played module answers a line the port wrote; null: nothing. */
    interface Reply {
        String to(String command) throws Exception;
    }

    /**
     * Plays a module: each line the port writes after mark (the "+++" that leaves pass-through
     * dropped) is answered once, by reply; a resend that crossed its answer is not answered again.
     */
    static Thread play(Pty module, int mark, Reply reply) {
        Thread player = new Thread(() -> {
            String last = "";
            for (int at = mark; ; ) {
                String sent = new String(module.got(), ISO_8859_1);
                int end = sent.indexOf("\r\n", at);
                try {
                    if (end < 0) {
                        Thread.sleep(1);
                        continue;
                    }
                    String command = sent.substring(at, end).replace("+++", "");
                    at = end + 2;
                    if (command.equals(last)) continue;
                    last = command;
                    String answer = reply.to(command);
                    if (answer != null) module.send(answer.getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        });
        player.setDaemon(true);
        player.start();
        return player;
    }

    /** The phone's heartbeat (0xb0) on the module's data stream is answered 0xb1 with status 0. */
    static void heartbeatIsAnswered(Pty module) throws Exception {
        int beat = module.got().length;
        Frame heartbeat = new Frame();
        heartbeat.prepare(null, (short) 0xb0, new byte[0], Endpoint.APP);
        module.send(heartbeat.encode(1));
        Frame answer = new Frame();
        Pty.await(() -> {
            try {
                answer.decode(since(module, beat));
                return answer.getCommand() == 0xb1;
            } catch (RuntimeException e) {
                return false;
            }
        });
        assertArrayEquals(new byte[]{0, 0}, answer.getPayload());
    }

    /** The frames of this command that reached the app, decoded. */
    List<Frame> answers(int command) {
        List<Frame> found = new ArrayList<>();
        for (byte[] event : host.events()) {
            Frame frame = new Frame();
            frame.decode(event);
            if (frame.getCommand() == command) found.add(frame);
        }
        return found;
    }

    /** The entries (field=value, hex) of the 0xd6 reports of a group that reached the app, in order. */
    List<String> reports(int group) {
        List<String> entries = new ArrayList<>();
        for (Frame frame : answers(0xd6)) {
            byte[] p = frame.getPayload();
            if (((p[2] & 0xff) << 16 | (p[3] & 0xff) << 8 | p[4] & 0xff) != group) continue;
            for (int i = 7; i < p.length; i += 3 + (p[i + 2] & 0xff)) {
                entries.add(ExampleHost.hex(Arrays.copyOfRange(p, i, i + 2)) + "="
                        + ExampleHost.hex(Arrays.copyOfRange(p, i + 3, i + 3 + (p[i + 2] & 0xff))));
            }
        }
        return entries;
    }

    static byte[] canRecord(int canId, int... data) {
        ByteBuffer record = ByteBuffer.allocate(24).putInt(canId).putInt(0).putInt(0).putInt(0);
        for (int b : data) record.put((byte) b);
        return record.array();
    }

    /** The bytes with their last two replaced by the CRC of the others. */
    static byte[] withCrc(byte[] frame) {
        byte[] crc = ByteUtils.shortToBytes(Checksum.compute(frame, frame.length - 2));
        frame[frame.length - 2] = crc[0];
        frame[frame.length - 1] = crc[1];
        return frame;
    }

    static byte[] since(Pty line, int mark) {
        byte[] got = line.got();
        return Arrays.copyOfRange(got, mark, got.length);
    }

    boolean said(String part) {
        synchronized (host.out) {
            return host.out.stream().anyMatch(line -> line.contains(part));
        }
    }

    @Test
    public void canRecordsReachTheirDevicesAndTheAppAndAControlGoesOutAsItsRecord() throws Exception {
        Pty can = Pty.of("mid.dev.socketcan");
        start("[0]", "[[\"3200\",\"4800\"]]", 0x4800);
        Pty.await(() -> SocketCanPort.instance.running);
        host.handle(CHANNEL + "setReceiveDataWhiteMap {\"whiteListMap\":{\"12800\":[261],\"18432\":[4360,4361]}}");

        // an id no device reports is ignored (the reports hold these fields alone); 0x062F of 0x3200:
        // the top 12 bits of 0x1234 become field 0x0105; 0x0471 of 0x4800: bytes 2-3 and 4-5 become
        // fields 0x1108 and 0x1109
        can.send(canRecord(0x0123, 0x12, 0x34, 0x56, 0x78, 0x9a, 0xbc, 0xde, 0xf0));
        can.send(canRecord(0x062F, 0x12, 0x34, 0, 0, 0, 0, 0, 0));
        can.send(canRecord(0x0471, 0, 0, 0x01, 0x02, 0x03, 0x04, 0, 0));
        Pty.await(() -> reports(0x3200).size() + reports(0x4800).size() >= 3);
        assertEquals(Arrays.asList("0105=0123"), reports(0x3200));
        assertEquals(Arrays.asList("1108=0102", "1109=0304"), reports(0x4800));

        // CONTROL key 3 of 0x4800 (its code 0x2000) goes out as the device's CAN record 0x0476:
        // code, 0, length, value
        int mark = can.got().length;
        post(0x40, 0, 0, 0x48, 0, 0, 3, 0, 1);
        byte[] record = canRecord(0x0476, 0x20, 0, 0, 2, 0, 1, 0, 0);
        Pty.await(() -> Pty.contains(since(can, mark), record));
    }

    @Test
    public void rs485DeviceIsPolledConnectedByACrcCorrectReplyAndLostWhenSilent() throws Exception {
        Pty line = Pty.of("mid.dev.rs4851");
        int mark = line.got().length;
        start("[1]", "[[\"3201\"]]", 0x3201);
        host.handle(CHANNEL + "setReceiveDataWhiteMap {\"whiteListMap\":{\"12801\":[4096,260]}}");

        // the poll of 0x3201 (address 0x42) goes out on the line, its CRC appended
        byte[] poll = withCrc(new byte[]{0x7E, (byte) 0xFF, 0x42, 0x03, 0x00, 0x08, 0, 0});
        Pty.await(() -> Pty.contains(since(line, mark), poll));
        // a CRC-correct reply (0x03 0x00: fields from byte 6 on) connects the device, and its value
        // of field 0x0104 reaches the app
        byte[] reply = new byte[56];
        reply[0] = 0x7E;
        reply[1] = 0x42;
        reply[3] = 0x03;
        reply[6] = 0x12;
        reply[7] = 0x34;
        line.send(withCrc(reply));
        Pty.await(() -> reports(0x3201).size() >= 2);
        assertEquals(Arrays.asList("1000=01", "0104=1234"), reports(0x3201));

        // one with a bad CRC is dropped, and unanswered, the polls go on until the device is
        // reported lost
        reply[6] = 0x55;
        withCrc(reply)[55] ^= 1;
        line.send(reply);
        Pty.await(() -> reports(0x3201).size() >= 3);
        assertEquals(Arrays.asList("1000=01", "0104=1234", "1000=00"), reports(0x3201));
    }

    @Test
    public void watchStatusWithManyFlagsIsReported() throws Exception {
        Pty line = Pty.of("mid.dev.rs4851");
        int mark = line.got().length;
        start("[1]", "[[\"0B00\"]]", 0x0B00);
        host.handle(CHANNEL + "setReceiveDataWhiteMap {\"whiteListMap\":{\"2816\":[4371]}}");
        // a status (B0 03, 88 bytes) with every flag bit of item 4355 set: more records than item 4110 holds
        byte[] status = new byte[94];
        status[0] = (byte) 0xB0;
        status[1] = 0x03;
        status[3] = 88;
        status[4] = 0x12;
        status[5] = 0x34;
        Arrays.fill(status, 36, 40, (byte) 0xFF);
        Pty.await(() -> line.got().length > mark);
        line.send(withCrc(status));
        Pty.await(() -> reports(0x0B00).contains("1113=1234"));
    }

    @Test
    public void espBleSlaveStartsReportsItsConnectionRenamesAndAnswersTheHeartbeat() throws Exception {
        Pty module = Pty.of("mid.dev.ttyS3");
        int mark = module.got().length;
        // the ESP module: the reset answered with OK and, alone, its banner; its address in two pieces
        String[] name = {"MID"};
        TimeZone zone = TimeZone.getDefault();
        Thread esp = play(module, mark, command -> {
            if (command.startsWith("AT+BLENAME=\"")) name[0] = command.substring(12, command.length() - 1);
            if (command.equals("AT+RST") || command.equals("AT+BLEADDR?")) {
                module.send((command.equals("AT+RST") ? "\r\nOK\r\n" : "+BLEADDR:\"24:0a:c4:0").getBytes());
                Thread.sleep(50);
            }
            return command.equals("AT+RST") ? "\r\nready\r\n"
                    : command.equals("AT+BLEADDR?") ? "1:02:03\"\r\nOK\r\n"
                    : command.equals("AT+BLENAME?") ? "+BLENAME:" + name[0] + "\r\nOK\r\n"
                    : command.startsWith("AT") ? "\r\nOK\r\n" : null;
        });
        try {
            start("[5]", "[[]]", 0xFFFF00);
            // the start chain, to advertising under the module's name
            String[] chain = {"+++", "AT+RST\r\n", "AT+GMR\r\n", "ATE0\r\n", "AT+CWMODE=0\r\n", "AT+BLEINIT=2\r\n",
                    "AT+BLEGATTSSRVCRE\r\n", "AT+BLEGATTSSRVSTART\r\n", "AT+BLEADDR?\r\n", "AT+SYSMSG=5\r\n",
                    "AT+BLESPPCFG=1,1,6,1,5,0\r\n", "AT+BLENAME?\r\n", "AT+BLEADVPARAM=50,50,0,0,7,0,,\r\n",
                    "AT+BLEADVDATA=\"0201060409" + "4D4944" + "030302A0\"\r\n", "AT+BLEADVSTART\r\n"};
            Pty.await(() -> new String(since(module, mark), ISO_8859_1).contains(chain[chain.length - 1]));
            String sent = new String(since(module, mark), ISO_8859_1);
            for (int i = 0, at = 0; i < chain.length; i++) {
                at = sent.indexOf(chain[i], at);
                assertTrue(chain[i], at >= 0);
            }
            // QUERY of key 0x011B of 0xFFFF00: the module's address, joined from its two pieces
            post(0x50, 0, 0xFF, 0xFF, 0, 0x01, 0x1B, 0xFF, 0xFF, 0, 0x01, 0x1B);
            byte[] address = answers(0x51).get(0).getPayload();
            assertArrayEquals(new byte[]{0x24, 0x0a, (byte) 0xc4, 1, 2, 3}, Arrays.copyOfRange(address, 14, address.length));

            // a phone connects: the app is told
            module.send("+BLECONN:0,\"11:22:33:44:55:66\"\r\n".getBytes());
            Pty.await(() -> said("deviceBleConnectState {\"state\":1}"));

            // rename (CONTROL key 29 of 0xFFFF00): the module is given the name and advertises it
            int renamed = module.got().length;
            post(0x40, 0, 0xFF, 0xFF, 0, 0, 29, 'M', 'I', 'D', '2');
            Pty.await(() -> new String(since(module, renamed), ISO_8859_1)
                    .contains("AT+BLENAME=\"MID2\"\r\n"));
            Pty.await(() -> new String(since(module, renamed), ISO_8859_1)
                    .contains("AT+BLEADVDATA=\"0201060509" + "4D494432" + "030302A0\"\r\n"));
            assertArrayEquals(new byte[]{0, 0}, answers(0x41).get(0).getPayload());

            // the phone opens the data channel: pass-through, where its heartbeat is answered
            module.send("+WRITE:0,1,6,1,2\r\n".getBytes());
            Pty.await(() -> !EspBleSlavePort.instance.ready);
            heartbeatIsAnswered(module);

            // with time sync on (bit 1 of key 0x19 of 0xFFFF00), a frame's timestamp, in local
            // seconds, sets the clock (Robolectric's, which only the looper idling moves on) less
            // the zone's offset
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            post(0x40, 0, 0xFF, 0xFF, 0, 0, 0x19, 0, 2);
            Frame timed = new Frame();
            timed.prepare(null, (short) 0xb0, new byte[0], Endpoint.APP);
            module.send(timed.encode(1_700_000_000));
            Pty.await(() -> ShadowSystem.currentTimeMillis() > 1_600_000_000_000L);
            assertEquals(1_700_000_000_000L - 8 * 3_600_000, ShadowSystem.currentTimeMillis(), 10_000);

            // the phone leaves: the app is told
            module.send("+BLEDISCONN:0,\"11:22:33:44:55:66\"\r\n".getBytes());
            Pty.await(() -> said("deviceBleConnectState {\"state\":0}"));
        } finally {
            esp.interrupt();
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void databaseReportsItsMissingTablesAndColumns() throws Exception {
        System.setProperty("mid.storage", Files.createTempDirectory("ports").toString());
        start("[0,9]", "[[\"3300\"],[]]", 0x3300);
        host.handle(CHANNEL + "startDataBase {\"dataBaseFormCode\":[]}");
        assertTrue(said("reply startDataBase: 3"));
        // columns of table 0x33 (the inverter's minute table): power (0x0105) is there, invpower
        // (0x0146) is not
        post(0xdc, 2, 0, 0x33, 0, 0x01, 0x05, 0, 0x33, 0, 0x01, 0x46);
        // tables: with that table gone, 0x33 is missing, as is 0x77, which no device names
        DataBasePort.instance.database.execSql("DROP TABLE inverter_minute");
        post(0xdc, 1, 0, 0x33, 0, 0, 0, 0, 0x77, 0, 0, 0);
        List<Frame> answers = answers(0xdd);
        assertEquals(2, answers.size());
        assertArrayEquals(new byte[]{0, 0x1C, 0, 0x33}, answers.get(0).getPayload());
        assertArrayEquals(new byte[]{0, 0x1C, 0, 0x33, 0, 0x77}, answers.get(1).getPayload());
    }
}
