package app.ixrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.Intent;
import app.device.DeviceDataManager;
import app.device.PowerStateHandler;
import app.util.ByteUtils;
import app.util.Checksum;
import callback.MediaCallback;
import com.mibebex.mid.service.MainService;
import host.Pty;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    static MainService service;
    static Pty can, rs485, ble;
    static final List<byte[]> raw = new ArrayList<>();

    /** Starts MainService once, as BootPlugin.openComAdapter does, with its port files here. */
    static synchronized MainService start() throws Exception {
        if (service != null) return service;
        if (MainService.getInstance() != null) MainService.getInstance().releaseAll();
        can = Pty.of("mid.dev.socketcan");
        rs485 = Pty.of("mid.dev.rs4851");
        ble = Pty.of("mid.dev.ttyS3");
        System.setProperty("mid.storage", Files.createTempDirectory("ports").toString());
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
        Pty.await(() -> service.channelPorts.get(9) != null && service.portMap.get(0x3201) != null);
        return service;
    }

    @Test
    public void canRecordOnSocketCanPortReachesItsDevice() throws Exception {
        start();
        Pty.await(() -> SocketCanPort.instance.running && PowerStateHandler.instance != null);
        // frame 0x0637, bit 1 of byte 0 set: field 0x1000 of table 0x4c00 becomes 1
        byte[] record = ByteBuffer.allocate(24).putInt(0x0637).putInt(0).putInt(0).putInt(0)
                .put(new byte[]{2, 0, 0, 0, 0, 0, 0, 0}).array();
        can.send(record);
        Pty.await(() -> PowerStateHandler.instance.getDataTable().get(0x4c00).get(0x1000)[0] == 1);
    }

    @Test
    public void rs485ReplyToThePollReachesTheDevice() throws Exception {
        start();
        DeviceDataManager device = DeviceDataManager.getInstance(null);
        // the poll of device 0x3201 (address 0x42) goes out on the line, its CRC appended
        byte[] poll = {0x7E, (byte) 0xFF, 0x42, 0x03, 0x00, 0x08, 0, 0};
        device.appendChecksum(poll);
        Pty.await(() -> Pty.contains(rs485.got(), poll));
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
        Pty.await(() -> device.isConnected(0x3201));
    }

    @Test
    public void bleSlaveReaderGoesOnAfterAnIdleRead() throws Exception {
        start();
        // the port opened the module's line and sent "+++"; its reader sits idle until the module
        // announces itself, and the port goes on with AT+GMR
        Pty.await(() -> new String(ble.got()).contains("+++"));
        Thread.sleep(50);
        ble.send("\r\nready\r\n".getBytes());
        Pty.await(() -> new String(ble.got()).contains("AT+GMR\r\n"));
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
