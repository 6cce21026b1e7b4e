package app.ixrotro;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Build;
import app.device.McuConfigModule;
import app.support.GlobalState;
import can.FrameEncoder;
import host.Pty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ports of an API-25 device (GlobalState.state 0), through the example host started with
 * host.sdk 25: CanPort with its CAN gateway MCU, and TiBleSlavePort. The helpers are PortJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Sdk25PortJobsTest {
    final PortJobsTest jobs = new PortJobsTest();
    final int sdk = Build.VERSION.SDK_INT, state = GlobalState.state;
    static final FrameEncoder ENCODER = new FrameEncoder();

    @Before
    public void sdk25() {
        System.setProperty("host.sdk", "25");
    }

    /** No other test sees API level 25. */
    @After
    public void back() {
        System.clearProperty("host.sdk");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        GlobalState.state = state;
    }

    /** The gateway frames (F6, escaped length, escaped body) among these bytes, their bodies; one not yet whole is left out. */
    static List<byte[]> frames(byte[] got) {
        List<byte[]> frames = new ArrayList<>();
        for (int start = 0, end; start < got.length; start = end) {
            for (end = start + 1; end < got.length && got[end] != (byte) 0xF6; end++) ;
            byte[] frame = Arrays.copyOfRange(got, start, end);
            byte[] body = ENCODER.decode(Arrays.copyOfRange(frame, 1, frame.length));
            if (Arrays.equals(ENCODER.encode(body), frame)) frames.add(body);
        }
        return frames;
    }

    /** These bytes and their CRC. */
    static byte[] crc(int... bytes) {
        byte[] frame = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        return PortJobsTest.withCrc(frame);
    }

    /** Plays the MCU: each whole frame the port writes to mcu gets answer's frame, encoded; null answers nothing. */
    static Thread play(Pty mcu, Function<byte[], byte[]> answer) {
        Thread player = new Thread(() -> {
            for (int done = 0; ; ) {
                List<byte[]> sent = frames(mcu.got());
                try {
                    if (done == sent.size()) {
                        Thread.sleep(1);
                        continue;
                    }
                    byte[] reply = answer.apply(sent.get(done++));
                    if (reply != null) mcu.send(ENCODER.encode(reply));
                } catch (Exception e) {
                    return;
                }
            }
        });
        player.setDaemon(true);
        player.start();
        return player;
    }

    @Test
    public void canGatewayIsConfiguredAfterItsVersionAndItsRecordsReachTheApp() throws Exception {
        // The gateway gets a pair of its own: EspBleSlavePort (PortJobsTest) may hold the Pty.of
        // pair of mid.dev.ttyS3 and read it.
        String shared = System.getProperty("mid.dev.ttyS3");
        Pty mcu = new Pty("ttyS3");
        System.setProperty("mid.dev.ttyS3", mcu.path);
        // the MCU: answers the version query (code 3) with its version text, and acks each other
        // command by sending it back (bytes 2-4 name the command answered); a resend that crossed
        // its answer is not answered again
        byte[] version = "name 1.02.16".getBytes(ISO_8859_1), last[] = {{}};
        Thread gateway = play(mcu, command -> {
            if (Arrays.equals(command, last[0])) return null;
            last[0] = command;
            if (command[2] != 3) return command;
            byte[] answer = Arrays.copyOf(new byte[]{(byte) 0xF6, 1, 3, 0, 0, 0, (byte) version.length}, 9 + version.length);
            System.arraycopy(version, 0, answer, 7, version.length);
            return PortJobsTest.withCrc(answer);
        });
        try {
            jobs.start("[0]", "[[\"3200\",\"4800\"]]", 0x4800);
            jobs.host.handle(PortJobsTest.CHANNEL + "setReceiveDataWhiteMap {\"whiteListMap\":{\"12800\":[261]}}");
            // version, CAN switch on, baud (rate 4, a 0x48 device is there), the F1 list, and once
            // F1 is acked, the F2 list: acked, it goes out once (unacked, again a second later)
            Pty.await(() -> McuConfigModule.instance.listRetryCount == 3);
            List<byte[]> sent = frames(mcu.got());
            assertEquals(Arrays.asList(3, 0x10, 6, 0xF1, 0xF2),
                    sent.stream().map(f -> f[2] & 0xff).distinct().collect(Collectors.toList()));
            assertEquals(1, sent.stream().filter(f -> (f[2] & 0xff) == 0xF2).count());
            assertArrayEquals(crc(0xF6, 1, 0x10, 0, 0, 0, 1),
                    sent.stream().filter(f -> f[2] == 0x10).findFirst().get());

            // a gateway CAN record (F6, type 2, CAN id, 8 data bytes, CRC): 0x062F of 0x3200, the
            // top 12 bits of 0x1234 become field 0x0105
            mcu.send(ENCODER.encode(crc(0xF6, 2, 0, 0, 0x06, 0x2F, 0x12, 0x34, 0, 0, 0, 0, 0, 0)));
            Pty.await(() -> jobs.reports(0x3200).size() >= 1);
            // with a bad CRC it is dropped; the next good one is reported
            byte[] bad = crc(0xF6, 2, 0, 0, 0x06, 0x2F, 0x56, 0x78, 0, 0, 0, 0, 0, 0);
            bad[15] ^= 1;
            mcu.send(ENCODER.encode(bad));
            mcu.send(ENCODER.encode(crc(0xF6, 2, 0, 0, 0x06, 0x2F, 0x9a, 0xbc, 0, 0, 0, 0, 0, 0)));
            Pty.await(() -> jobs.reports(0x3200).size() >= 2);
            assertEquals(Arrays.asList("0105=0123", "0105=09ab"), jobs.reports(0x3200));
        } finally {
            gateway.interrupt();
            if (shared == null) System.clearProperty("mid.dev.ttyS3");
            else System.setProperty("mid.dev.ttyS3", shared);
        }
    }

    @Test
    public void aBurnThroughTheGatewayAnnouncesTheFileWithItsRouteAfterTheFixedPart() throws Exception {
        String shared = System.getProperty("mid.dev.ttyS3");
        Pty mcu = new Pty("ttyS3");
        System.setProperty("mid.dev.ttyS3", mcu.path);
        // the device behind the MCU answers the burn frames [bus address, FF, 00, code, length (2),
        // payload, CRC] as [1, FF, 80, code, length (2), payload, CRC]: activate with result 0, the
        // contact address with bus address 1, the device tree with device 0x003200 (chip 2, no
        // children), the file transfer with a packet size of 0, which ends the burn
        Thread device = play(mcu, command -> {
            int code = command[1] == (byte) 0xFF ? command[3] : -1;
            int[] answer = code == 1 ? new int[]{0, 0} : code == 7 ? new int[]{0, 1}
                    : code == 3 ? new int[]{1, 0, 0x32, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    : code == 0x20 ? new int[8] : null;
            return answer == null ? null : crc(IntStream.concat(IntStream.of(1, 0xFF, 0x80, code, 0, answer.length),
                    IntStream.of(answer)).toArray());
        });
        try {
            jobs.start("[0]", "[[\"3200\"]]", 0x3200);
            // a forced burn of a PACX file for chip 2; it ends (state 10) at the file transfer's answer
            jobs.host.handle(PortJobsTest.CHANNEL + "startFirmwareUpdate {\"deviceID\":12800,\"burnType\":1,\"isForce\":true,"
                    + "\"packageCount\":1,\"firmData\":\"hex:02" + "00".repeat(30) + "\",\"md5\":\"hex:00\"}");
            // the device tree is asked for 5 s (Android's clock) after the contact address
            Pty.await(() -> frames(mcu.got()).stream().anyMatch(f -> f[1] == (byte) 0xFF && f[3] == 3));
            Pty.await(() -> jobs.said("\"state\":10"));
            // the file transfer (0x20): 64 fixed bytes, then the route count (1) and the route (0x003200)
            byte[] transfer = frames(mcu.got()).stream().filter(f -> f[1] == (byte) 0xFF && f[3] == 0x20).findFirst().get();
            assertArrayEquals(new byte[]{1, 0, 0x32, 0}, Arrays.copyOfRange(transfer, 6 + 63, transfer.length - 2));
        } finally {
            device.interrupt();
            if (shared == null) System.clearProperty("mid.dev.ttyS3");
            else System.setProperty("mid.dev.ttyS3", shared);
        }
    }

    @Test
    public void tiBleSlaveGivesItsMacAndNameReportsItsConnectionAndAnswersTheHeartbeat() throws Exception {
        Pty.of("mid.dev.ttyS2");
        Pty module = Pty.of("mid.dev.stble1");
        int mark = module.got().length;
        // the TI module, on its data stream: its value on the line after AT+OK
        Thread ti = PortJobsTest.play(module, mark, command -> command.equals("AT+DEVID=?") ? "AT+OK\r\nA1B2C3D4E5F6\r\n"
                : command.equals("AT+NAME=?") ? "AT+OK\r\nMID-TI\r\n" : null);
        try {
            jobs.start("[5]", "[[]]", 0xFFFF00);
            // the MAC (0x011B) and then the name (0x001D, 30 bytes) are kept in the system table
            Pty.await(() -> {
                try {
                    return query(0x001D)[0] == 'M';
                } catch (Exception e) {
                    return false;
                }
            });
            assertEquals("MID-TI", new String(query(0x001D), ISO_8859_1).trim());
            assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6}, query(0x011B));

            // a phone connects: the app is told
            module.send("AT+CON=SUCCESS\r\n".getBytes());
            Pty.await(() -> jobs.said("deviceBleConnectState {\"state\":1}"));

            // the phone's heartbeat on the data stream is answered
            PortJobsTest.heartbeatIsAnswered(module);
        } finally {
            ti.interrupt();
        }
    }

    /** The value of a key of the system device 0xFFFF00, by QUERY (0x50): the answer after its header. */
    byte[] query(int key) throws Exception {
        int before = jobs.answers(0x51).size();
        jobs.post(0x50, 0, 0xFF, 0xFF, 0, key >> 8, key & 0xff, 0xFF, 0xFF, 0, key >> 8, key & 0xff);
        byte[] answer = jobs.answers(0x51).get(before).getPayload();
        return Arrays.copyOfRange(answer, 14, answer.length);
    }
}
