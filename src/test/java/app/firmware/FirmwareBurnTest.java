package app.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import app.util.ByteUtils;
import app.util.Checksum;
import host.ExampleHost;
import host.Pty;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device firmware burn over CAN and the APK patch, driven through the example host. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBurnTest {
    static final String COM = "com.tbbpower.plugin.method/com_lib ";
    static final byte[] PROGRAM = {0x12, 0x34};
    static Pty can;
    final ExampleHost host = new ExampleHost();

    @AfterClass
    public static void leaveNoSettings() {
        System.clearProperty("mid.download");
    }

    /** Starts MainService with CAN line 0 and device 0x3200, the CAN device file a pty here. */
    void start() throws Exception {
        can = Pty.of("mid.dev.socketcan");
        host.start("app.plugin.BootPlugin");
        host.handle(COM + "openComAdapter {\"deviceValueList\":[0],\"deviceList\":[[\"3200\"]],\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        host.handle(COM + "setCallback");
    }

    /** A PACX file: its 30-byte head (chip 2, program id, file name, burn type 1) and the body. */
    static byte[] pacx(byte[] body) {
        byte[] head = new byte[30];
        head[0] = 2;
        head[7] = PROGRAM[0];
        head[8] = PROGRAM[1];
        System.arraycopy("firmware.bin".getBytes(), 0, head, 9, 12);
        head[21] = 1;
        return ByteUtils.concat(head, body);
    }

    void burn(byte[] file) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(file);
        host.handle(COM + "startFirmwareUpdate {\"deviceID\":12800,\"burnType\":1,\"isForce\":false,\"packageCount\":1,"
                + "\"firmData\":\"hex:" + ExampleHost.hex(file) + "\",\"md5\":\"hex:" + ExampleHost.hex(md5) + "\"}");
    }

    /** The deviceFirmProgress calls that reached the host. */
    String progress() {
        StringBuilder calls = new StringBuilder();
        synchronized (host.out) {
            for (String line : host.out) if (line.contains("deviceFirmProgress")) calls.append(line).append('\n');
        }
        return calls.toString();
    }

    @Test
    public void theDeviceGetsTheWholeFirmwareAndTheBurnIsDone() throws Exception {
        start();
        byte[] body = new byte[300];
        new Random(14).nextBytes(body);
        Device device = new Device(PROGRAM);
        try {
            burn(pacx(body));
            Pty.await(() -> progress().contains("\"state\":16"));
        } finally {
            device.stop = true;
        }
        assertArrayEquals(body, device.data.toByteArray());
        // the start command announces the length of the body (bytes 19..22 of its payload)
        assertEquals(body.length, ByteBuffer.wrap(device.announced, 19, 4).getInt());
        assertTrue(progress().contains("\"value\":100"));
    }

    @Test
    public void firmwareForAnotherProgramIsRefused() throws Exception {
        start();
        Device device = new Device(new byte[]{0x43, 0x21});
        try {
            burn(pacx(new byte[64]));
            Pty.await(() -> progress().contains("\"state\":11"));
        } finally {
            device.stop = true;
        }
        assertNull(device.announced);
    }

    /**
     * The CAN device on the pty: answers each burn command the port sends to all (CAN id 0x18A0F7F7)
     * or to it (0x18A001F7: the bus address nn of 0x18A0nnF7 is 1), with one device 0x3200 in its tree, and keeps the data.
     */
    static class Device extends Thread {
        final byte[] programId;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        volatile byte[] announced;
        volatile boolean stop;
        int read = can.got().length;
        boolean addressed;
        byte[] command;
        int have;

        Device(byte[] programId) {
            this.programId = programId;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (!stop) {
                    byte[] got = can.got();
                    for (; read + 24 <= got.length; read += 24) {
                        int id = ByteBuffer.wrap(got, read, 24).getInt();
                        if (id == 0x18A0F7F7 || id == 0x18A001F7) {
                            take(Arrays.copyOfRange(got, read + 16, read + 24));
                        }
                    }
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** A command is [code, length (2), payload, CRC (2)]: 8 bytes in its first frame, then 5 a frame after [code + 0x10, sequence (2)]. */
        void take(byte[] frame) throws Exception {
            int from = 3;
            if (frame[0] < 0x10 || frame[0] == 0x20) {
                command = new byte[5 + ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF)];
                have = 0;
                from = 0;
            }
            if (command == null) return;
            for (int i = from; i < 8 && have < command.length; i++) command[have++] = frame[i];
            if (have == command.length) {
                answer(command[0], Arrays.copyOfRange(command, 3, command.length - 2));
                command = null;
            }
        }

        void answer(int code, byte[] payload) throws Exception {
            switch (code) {
                case 7: // contact address, answered once: bus address 1
                    if (!addressed) reply(7, new byte[]{0, 1});
                    addressed = true;
                    break;
                case 3: // device tree: bus address 1, device 0x003200, chip 2, version 1.0.0, the program id, no children
                    reply(3, new byte[]{1, 0, 0x32, 0, 2, 0, 0, 0, 1, 0, 0, programId[0], programId[1], 0, 0});
                    break;
                case 4: // start: data from byte 0, 128 bytes a packet, result 0
                    announced = payload;
                    reply(4, new byte[]{0, 0, 0, 0, 0, (byte) 128, 0, 0});
                    break;
                case 5: // data: [byte offset (4), bytes]; the answer is [bytes taken (4), result 0 (2)]
                    data.write(payload, 4, payload.length - 4);
                    reply(5, ByteBuffer.allocate(6).putInt(payload.length - 4).array());
                    break;
                case 6: // complete: result 0
                    reply(6, new byte[]{0, 0});
                    break;
                default:
                    break;
            }
        }

        /** Sends [code + 0x80, length (2), payload, CRC (2)]: 8 bytes, then 5 a frame after [code + 0x90, sequence (2)]. */
        void reply(int code, byte[] payload) throws Exception {
            byte[] crc = ByteUtils.shortToBytes((short) Checksum.compute(payload, payload.length));
            byte[] all = ByteUtils.concat(new byte[]{(byte) (0x80 + code), 0, (byte) payload.length}, payload, crc);
            send(all);
            for (int i = 8, seq = 0; i < all.length; i += 5, seq++) {
                send(ByteUtils.concat(new byte[]{(byte) (0x90 + code), 0, (byte) seq}, Arrays.copyOfRange(all, i, i + 5)));
            }
        }

        void send(byte[] frame) throws Exception {
            can.send(ByteBuffer.allocate(24).putInt(0x18A0F701).putInt(0).putInt(1).putInt(0)
                    .put(frame, 0, Math.min(8, frame.length)).array());
        }
    }

    @Test
    public void anApkPatchIsAppliedToTheInstalledApk() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File old = new File(dir, "old.apk"), updated = new File(dir, "new.apk"), patch = new File(dir, "apk.patch");
        byte[] apk = new byte[4096];
        new Random(14).nextBytes(apk);
        Files.write(old.toPath(), apk);
        apk[100] ^= 1;
        apk = ByteUtils.concat(apk, "more".getBytes());
        Files.write(updated.toPath(), apk);
        assertEquals(0, new ProcessBuilder("bsdiff", old.getPath(), updated.getPath(), patch.getPath()).start().waitFor());
        // the installed app, and the folder where installApk writes combine.apk
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.mibebex.power";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = old.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        System.setProperty("mid.download", dir.getPath() + "/");
        start();
        // installApk then runs pm install, which can't run here: the guard refuses it
        NoCommands guard = new NoCommands();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(guard);
        try {
            host.handle(COM + "updateApp {\"filepath\":\"" + patch + "\"}");
            Pty.await(() -> guard.refused.contains("pm"));
        } finally {
            System.setSecurityManager(before);
        }
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "combine.apk").toPath()));
    }

    /** Refuses and records every command started while it is installed. */
    static class NoCommands extends SecurityManager {
        final List<String> refused = new CopyOnWriteArrayList<>();

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExec(String cmd) {
            refused.add(cmd);
            throw new SecurityException("no system commands in tests: " + cmd);
        }
    }
}
