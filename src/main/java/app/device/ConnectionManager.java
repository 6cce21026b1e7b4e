/*
 * Handles one device kept under the data key 22016 on a CAN port. It splits incoming packets by
 * the high nibble of their first byte, joins multi-frame payloads in the header buffers, writes
 * the decoded fields into dataTable and passes each change map to sendChanges. A single handler
 * runs the retry loops: message codes 1, 3, 4 and 5 each resend an empty request until their
 * counter reaches 3, code 2 resends a stored payload, and code 0 repeats a status request every 60
 * seconds. getInstance creates the singleton and starts a one-thread scheduler, and release stops
 * it. The fillGroup methods seed the default field widths that the decoders later overwrite.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import model.DeviceNode;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import command.CommandEntry;
import command.ItemRegistry;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;
import device.codes.DeviceTables;
import port.RecordBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectionManager extends RecordBase {
    /**
     * Counter for the message-3 poll loop; sendData command 1116 resets it to 0 before starting
     * the loop, and onMessage resends only while it is below 3.
     */
    public int pollCount;
    /**
     * Set to true or false only by onConnectChanged, following the online argument.
     */
    public boolean connected;
    /**
     * Counter for the message-4 sync loop; onMessage wraps it back to 0 once it reaches 3, and
     * callers also zero it before calling requestSyncA.
     */
    public int syncCount = 0;
    /**
     * Counter for the message-1 data-sync loop; buildPacket and sendData command 1116 reset it so
     * that a restarted loop gets three sends again.
     */
    public int queryCount = 0;
    /**
     * Registry keys added by the last complete 0x9 record list; they are compared with the next
     * list to drop stale nodes, and all of them are removed from the registry on disconnect.
     */
    public List<Integer> activeKeys = new ArrayList<>();
    /**
     * Counter for the message-2 payload resend; onMessage stops resending once it is above 2.
     */
    public int retryCount;
    /**
     * Counter for the message-5 ping loop; onMessage resends only while it is below 3.
     */
    public int pingCount;
    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully published
     * instance.
     */
    public static volatile ConnectionManager instance;
    /**
     * Start of a multi-frame payload from a type-0x0 header, saved by copyPayload and completed by
     * mergeBytes when type-0x1 frames arrive.
     */
    public byte[] frameBuffer;
    /**
     * Start of a record page from a type-0x6 header, completed by type-0x7 frames; its length also
     * sets the record count passed to storeRecords.
     */
    public byte[] pageBuffer;
    /**
     * Start of a node list from a type-0x8 header, completed by type-0x9 frames; its length sets
     * how many 23-byte records are parsed.
     */
    public byte[] recordBuffer;
    /**
     * Start of the block for key 4119 from a type-0xa header, completed by type-0xb frames.
     */
    public byte[] configBuffer;
    /**
     * Last mode byte seen in command 1116. The start value 128 lies outside the byte range -128 to
     * 127, so the first compared byte always counts as a change; onConnectChanged sets it back to
     * 128.
     */
    public short modeFlag = 128;
    /**
     * Last state byte seen in command 1116. Like modeFlag, it starts at 128 so that the first
     * value received always triggers a data sync.
     */
    public short stateFlag = 128;
    /**
     * Last level byte seen in command 1116. It starts at 128 so that the first value received
     * always restarts the poll loop.
     */
    public short levelFlag = 128;
    /**
     * Single-thread scheduler created by getInstance for ReconnectTask; release shuts it down and
     * sets this to null.
     */
    public ScheduledExecutorService scheduler = null;
    /**
     * Subtype byte (data[1]) from the latest type-0x0 header. applyReadResponse reads it to decide
     * how the joined frame is decoded, so it must be set before the matching type-0x1 frames
     * arrive.
     */
    public byte responseType;
    /**
     * Value taken from bytes 2–3 of a type-0x6 header and kept until the type-0x7 frames complete
     * the page, when it is passed to storeRecords.
     */
    public int recordSize;

    /**
     * Passes the context straight to RecordBase; the scheduler is attached only in getInstance, so
     * an instance built directly here has none.
     */
    public ConnectionManager(Context context) {
        super(context);
    }

    @Override
    public byte[] buildPacket(BasePort basePort, BasePort otherPort, DataFrame dataFrame, Frame frame) {
        // getLength() is used as the command code. The deviceId and command pair must already
        // exist in versionTable, filled by cacheGroup4, because the intValue() unboxing throws
        // NullPointerException on a missing entry, and this lookup runs before the port-type
        // check.
        int deviceId = dataFrame.getId();
        int command = dataFrame.getLength();
        int index = versionTable.get(deviceId).get(command).intValue();
        // Ports that are neither SocketCanPort nor CanPort are answered with the short 3 as bytes,
        // and nothing is forwarded.
        if (!(basePort instanceof SocketCanPort) && !(basePort instanceof CanPort)) {
            return ByteUtils.shortToBytes(3);
        }
        // For command 8223, and only when a port is registered under short key -1, the payload is
        // stored on that command port under 16776960/0x10f, and then a single zero byte is put
        // under the same keys.
        if (command == 8223 && MainService.getInstance().getShortPortMap().get((short) -1) != null) {
            BaseDevice baseDevice = (CommandPort) MainService.getInstance().getShortPortMap().get((short) (-1));
            baseDevice.setData(16776960, 0x10f, dataFrame.getPayload());
            baseDevice.putData(16776960, 0x10f, new byte[]{0});

        }
        // Command 0x201E (8222) starts a fresh data-sync loop only when no message 1 is pending,
        // so two loops never overlap; resetting queryCount first gives the new loop its full three
        // sends.
        if (command == 0X201E && !this.handler.hasMessages(1)) {
            queryCount = 0;
            requestDataSync();
        }
        // Every CAN-port frame is forwarded with the index looked up above, and the method returns
        // null for all of them.
        forwardCommand(basePort, otherPort, index, dataFrame, frame);
        return null;
    }


    @Override
    public void release() {
        // The base class is released first; the scheduler is then shut down, and clearing instance
        // lets the next getInstance build a new object with a new scheduler.
        super.release();
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        instance = null;
    }


    public static ConnectionManager getInstance(Context context) {
        // Double-checked locking: the outer check avoids taking the lock once the singleton
        // exists, and the inner check stops two threads that raced past the first check from each
        // building one. The context is used only on the first call.
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager(context);
                    if (instance.scheduler == null) {
                        // The scheduler is created only while the new instance is being built.
                        // ReconnectTask first runs 3000 ms later and then 60000 ms after each run
                        // ends, because scheduleWithFixedDelay counts the delay from the end of
                        // the previous run.
                        instance.scheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("SMPSetting"));
                        instance.scheduler.scheduleWithFixedDelay(new ReconnectTask(instance), 3000L, 60000L, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public List<Byte> getByteList() {
        // A fixed 27-byte table laid out as three rows of nine bytes; it is wrapped in a new
        // ArrayList so that callers get a list they can resize.
        Byte[] payload = {
                1, 24, -96, -9, -80, 24, -96, -9, -80,
                1, 0, 0, 4, 110, 0, 0, 4, 110,
                1, 0, 0, 5, 22, 0, 0, 5, 22
        };
        return new ArrayList<>(Arrays.asList(payload));
    }

    @Override
    public List<Byte> getHeader() {
        // A fixed 54-byte table filled slot by slot. Arrays.asList returns a fixed-size list
        // backed by this array, so callers can set elements but cannot add or remove them.
        Byte[] payload = new Byte[54];
        payload[0] = (byte) 4;
        byte b = (byte) 0;
        payload[1] = b;
        payload[2] = b;
        payload[3] = (byte) 4;
        payload[4] = (byte) 82;
        payload[5] = b;
        payload[6] = b;
        payload[7] = (byte) 4;
        payload[8] = (byte) 85;
        payload[9] = (byte) 7;
        payload[10] = b;
        payload[11] = b;
        payload[12] = (byte) 4;
        payload[13] = (byte) 88;
        payload[14] = b;
        payload[15] = b;
        payload[16] = (byte) 4;
        payload[17] = (byte) 94;
        payload[18] = (byte) 4;
        payload[19] = b;
        payload[20] = b;
        payload[21] = (byte) 4;
        payload[22] = (byte) 96;
        payload[23] = b;
        payload[24] = b;
        payload[25] = (byte) 4;
        payload[26] = (byte) 99;
        payload[27] = (byte) 3;
        payload[28] = b;
        payload[29] = b;
        payload[30] = (byte) 4;
        payload[31] = (byte) 102;
        payload[32] = b;
        payload[33] = b;
        payload[34] = (byte) 4;
        payload[35] = (byte) 104;
        payload[36] = (byte) 2;
        payload[37] = b;
        payload[38] = b;
        payload[39] = (byte) 4;
        payload[40] = (byte) 105;
        payload[41] = b;
        payload[42] = b;
        payload[43] = (byte) 4;
        payload[44] = (byte) 112;
        payload[45] = (byte) 9;
        payload[46] = b;
        payload[47] = b;
        payload[48] = (byte) 6;
        payload[49] = (byte) 59;
        payload[50] = b;
        payload[51] = b;
        payload[52] = (byte) 6;
        payload[53] = (byte) 67;
        return Arrays.asList(payload);
    }

    @Override
    public List<Byte> buildCommand(int deviceId) {
        // No command list is built for any device id.
        return null;
    }

    @Override
    public void fillGroup1(int deviceId, HashMap<Integer, byte[]> map) {
        // Default widths for keys 4352–4377: two bytes for 4352–4353, 4360–4367, 4370–4371 and
        // 4373–4377, and one byte for 4354–4359, 4368, 4369 and 4372. These match the widths that
        // sendData commands 1112–1116 later write.
        map.put(4352, new byte[2]);
        map.put(4353, new byte[2]);
        for (int i = 4354; i <= 4359; i++) {
            map.put(i, new byte[1]);
        }
        for (int i = 4360; i <= 4367; i++) {
            map.put(i, new byte[2]);
        }
        map.put(4368, new byte[1]);
        map.put(4369, new byte[1]);
        map.put(4370, new byte[2]);
        map.put(4371, new byte[2]);
        map.put(4372, new byte[1]);
        for (int i = 4373; i <= 4377; i++) {
            map.put(i, new byte[2]);
        }
    }

    @Override
    public void fillGroup3(int deviceId, HashMap<Integer, byte[]> map) {
        // Keys 256–259 get 22-byte defaults whose first byte is 1; only key 259 also has its
        // second byte set to 1. The deviceId argument is not used.
        for (int i = 256; i <= 259; i++) {
            byte[] defaults = new byte[22];
            byte b = (byte) 1;
            defaults[0] = b;
            if (i == 259) {
                defaults[1] = b;
            } else {
                defaults[1] = 0;
            }
            map.put(i, defaults);
        }
        for (int i = 260; i <= 267; i++) {
            map.put(i, new byte[2]);
        }
        // Keys 268–277 hold 40-byte defaults, while the ranges before and after them (260–267 and
        // 278–288) hold two bytes each.
        for (int i = 268; i <= 277; i++) {
            map.put(i, new byte[40]);
        }
        for (int i = 278; i <= 288; i++) {
            map.put(i, new byte[2]);
        }
    }

    @Override
    public void fillGroup0(int deviceId, HashMap<Integer, byte[]> map) {
        // Keys 4096–4118 and 4120–4135 get one-byte defaults; key 4119 is handled separately
        // below.
        for (int i = 4096; i <= 4118; i++) {
            map.put(i, new byte[1]);
        }
        byte[] data = new byte[220];
        // Key 4119 gets its 220-byte block only when a command port is registered under -1 and
        // returns non-null data for 16776960/0x02; otherwise the key is left out of the map. The
        // returned array must hold at least four bytes.
        if (MainService.getInstance().getShortPortMap().containsKey((short) (-1))) {
            byte[] timeBytes = ((CommandPort) MainService.getInstance().getShortPortMap().get((short) -1)).getData(16776960, 0x02);
            if (timeBytes != null) {
                // An 11-byte prefix whose positions 7–10 carry the first four bytes read from the
                // command port; the remaining 209 bytes of the block stay zero.
                byte[] header = new byte[]{0, -1, 1, 0, 0, 0x56, 0, timeBytes[0], timeBytes[1], timeBytes[2], timeBytes[3]};
                for (int i = 0; i < header.length; i++) {
                    data[i] = header[i];
                }
                map.put(4119, data);
            }

        }
        for (int i = 4120; i <= 4135; i++) {
            map.put(i, new byte[1]);
        }

    }

    @Override
    public void fillGroup2(int deviceId, HashMap<Integer, byte[]> map) {
        // Default widths for keys 0–72: 17 has four bytes, 18–42 and 47–71 have five bytes each,
        // 1, 4, 5, 43 and 44 have two bytes, and the rest have one. These are the same widths the
        // full-config branch of applyReadResponse writes.
        map.put(0, new byte[1]);
        map.put(1, new byte[2]);
        map.put(2, new byte[1]);
        map.put(3, new byte[1]);
        map.put(4, new byte[2]);
        map.put(5, new byte[2]);
        for (int i = 6; i <= 16; i++) {
            map.put(i, new byte[1]);
        }
        map.put(17, new byte[4]);
        for (int i = 18; i <= 42; i++) {
            map.put(i, new byte[5]);
        }
        map.put(43, new byte[2]);
        map.put(44, new byte[2]);
        map.put(45, new byte[1]);
        map.put(46, new byte[1]);
        for (int i = 47; i <= 71; i++) {
            map.put(i, new byte[5]);
        }
        map.put(72, new byte[1]);
    }

    @Override
    public Integer getFlag(int command) {
        // Returns null for any command that getIdMap has not registered in flagTable.
        return flagTable.get(command);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {

        // Registers the eleven commands that sendData handles (1112–1117, 1120, 1121, 1126, 1129
        // and 1134), all mapped to 22016. Repeated calls only overwrite the same entries.
        this.flagTable.put(1112, 22016);
        this.flagTable.put(1113, 22016);
        this.flagTable.put(1114, 22016);
        this.flagTable.put(1115, 22016);
        this.flagTable.put(1116, 22016);
        this.flagTable.put(1117, 22016);
        this.flagTable.put(1120, 22016);
        this.flagTable.put(1121, 22016);
        this.flagTable.put(1126, 22016);
        this.flagTable.put(1129, 22016);
        this.flagTable.put(1134, 22016);
        return this.flagTable;
    }

    @Override
    public boolean checkState(int deviceType) {
        // True only for 1134, the command that sendData hands to dispatchPacket as a raw packet.
        return deviceType == 1134;
    }

    @Override
    public Integer getPrimaryId() {
        // Fixed value 4133, which falls inside the one-byte key range 4120–4135 seeded by
        // fillGroup0.
        return 4133;
    }

    @Override
    public void cacheGroup4(int deviceId) {
        // A new map is built on every call and stored under deviceId at the end, so calling again
        // for the same device replaces the whole table that buildPacket reads. The nested
        // putAndReturn results feed the outer map.put, which adds a final entry with value 16394.
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(MapPutUtil.putAndReturn(16393, map,
                MapPutUtil.putAndReturn(16392, map,
                MapPutUtil.putAndReturn(16419, map,
                MapPutUtil.putAndReturn(16418, map,
                MapPutUtil.putAndReturn(16417, map,
                MapPutUtil.putAndReturn(16416, map,
                MapPutUtil.putAndReturn(16415, map,
                MapPutUtil.putAndReturn(16414, map,
                MapPutUtil.putAndReturn(16413, map,
                MapPutUtil.putAndReturn(16412, map,
                MapPutUtil.putAndReturn(16411, map,
                MapPutUtil.putAndReturn(16410, map,
                MapPutUtil.putAndReturn(16409, map,
                MapPutUtil.putAndReturn(16408, map,
                MapPutUtil.putAndReturn(16534, map,
                MapPutUtil.putAndReturn(16391, map,
                MapPutUtil.putAndReturn(16390, map,
                MapPutUtil.putAndReturn(16389, map,
                MapPutUtil.putAndReturn(16388, map,
                MapPutUtil.putAndReturn(16407, map,
                MapPutUtil.putAndReturn(16406, map,
                MapPutUtil.putAndReturn(16405, map,
                MapPutUtil.putAndReturn(16404, map,
                MapPutUtil.putAndReturn(16403, map,
                MapPutUtil.putAndReturn(16402, map,
                MapPutUtil.putAndReturn(16401, map,
                MapPutUtil.putAndReturn(16400, map,
                MapPutUtil.putAndReturn(16399, map,
                MapPutUtil.putAndReturn(16398, map, MapPutUtil.putAndReturn(16397, map, MapPutUtil.putAndReturn(16396, map, MapPutUtil.putAndReturn(16395, map, 8192, 8193), 8194), 8195), 8196),
                8197), 8198), 8199), 8200), 8201), 8202), 8203), 8204), 8205), 8206), 8207), 8208), 8209), 8210), 8211),
                8212), 8213), 8214), 8215), 8216), 8217), 8218), 8219), 8220), 8221), 8222), 8223), 8224), 16394);
        // Maps keys 8225–8249 to consecutive values starting at 16420: for example, key 8230 gives
        // 16420 + 8230 − 8225 = 16425, and key 8249 gives 16444.
        for (int key = 8225; key <= 8249; key++) {
            map.put(key, (16420 + key) - 8225);
        }
        // A second chain of nested putAndReturn calls whose outermost put stores 8268. HashMap.put
        // replaces the value of any key that is already present, so the order of these statements
        // decides which value survives for a repeated key.
        map.put(MapPutUtil.putAndReturn(8267, map,
                MapPutUtil.putAndReturn(8266, map,
                MapPutUtil.putAndReturn(8265, map,
                MapPutUtil.putAndReturn(8264, map,
                MapPutUtil.putAndReturn(8198, map,
                MapPutUtil.putAndReturn(8259, map,
                MapPutUtil.putAndReturn(8240, map,
                MapPutUtil.putAndReturn(8239, map,
                MapPutUtil.putAndReturn(8238, map,
                MapPutUtil.putAndReturn(8237, map,
                MapPutUtil.putAndReturn(8236, map,
                MapPutUtil.putAndReturn(8235, map,
                MapPutUtil.putAndReturn(8234, map,
                MapPutUtil.putAndReturn(8233, map,
                MapPutUtil.putAndReturn(8257, map,
                MapPutUtil.putAndReturn(8256, map,
                MapPutUtil.putAndReturn(8211, map,
                MapPutUtil.putAndReturn(8207, map, MapPutUtil.putAndReturn(8203, map, MapPutUtil.putAndReturn(8202, map, MapPutUtil.putAndReturn(8201, map, MapPutUtil.putAndReturn(8200, map, 0, 1), 2), 3), 4),
                5), 6), 7), 8), 9), 10), 11), 12), 13), 14), 15), 16), 17), 43), 44), 45), 46), 72), 8268);
        this.versionTable.put(deviceId, map);
    }

    @Override
    public void onRawData(int deviceId, byte[] data) {
        // Only two-byte input is handled: data[0] is dropped and data[1] becomes the single value
        // byte. Any other length is ignored without a reply.
        if (data.length == 2) {
            byte[] value = {data[1]};
            byte[] key = ByteUtils.shortToBytes(16393);
            // Builds a five-byte frame: bytes 0–1 hold the short 16393, bytes 2–3 hold 0 and 1,
            // and byte 4 holds the value. For input {x, 7} the frame ends in {0, 1, 7}.
            byte[] frame = new byte[5];
            frame[0] = key[0];
            frame[1] = key[1];
            frame[2] = 0;
            frame[3] = 1;
            System.arraycopy(value, 0, frame, 4, value.length);
            sendToDevice(DeviceTables.sdkToLegacyMap, deviceId, 0, 20, frame);
        }
    }

    @Override
    public CommandEntry getResponse(int deviceId, int key) {
        // No CommandEntry is produced for any device or key.
        return null;
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {

            // ---------- 300ms : pollCount ----------
            case 3:
                // The counter is raised before it is tested. After sendData 1116 resets it to 0,
                // requestRetryPoll sends once, and the messages at counts 1 and 2 send again, so
                // the count of 3 ends the loop after three sends in all.
                pollCount++;
                if (pollCount < 3) {
                    requestRetryPoll();
                }
                break;

            // ---------- 2000ms : cmd frame ----------
            case 2: {
                // The payload travels inside the message itself, and the same array is reposted
                // each time. An empty payload, or a retryCount above 2, ends the chain without
                // posting again.
                byte[] payload = (byte[]) msg.obj;
                if (retryCount > 2 || payload.length == 0)
                    break;
                retryCount++;

                // send cmd frame
                sendRaw(22016, 1, payload, 20);

                // reschedule
                Message newMsg = new Message();
                newMsg.what = 2;
                newMsg.obj = payload;
                // Reposting keeps the resend going every 2000 ms until the limit is hit or
                // cancelPendingRetry removes message 2.
                handler.sendMessageDelayed(newMsg, 2000);
                break;
            }

            // ---------- 1000ms : queryCount ----------
            case 1:
                // Same counting as message 3: once the loop is started with queryCount at 0, it
                // ends after three sends. A 0x45 response removes message 1 and stops it earlier.
                queryCount++;
                if (queryCount < 3) {
                    requestDataSync();
                }
                break;

            // ---------- 300ms : pingCount ----------
            case 5:
                // Ends after three sends when started from a zero count; applyReadResponse removes
                // message 5 when a 0xa2 response arrives.
                pingCount++;
                if (pingCount < 3) {
                    requestRetryPing();
                }
                break;

            // ---------- 100ms : syncCount ----------
            case 4:
                // Unlike the other counters, this one is cleared when it hits 3, so the next
                // requestSyncA made from outside gets three sends without a separate reset. A
                // type-0xa packet removes message 4 and stops the loop earlier.
                syncCount++;
                if (syncCount < 3) {
                    requestSyncA();
                } else {
                    syncCount = 0;
                }
                break;

            // ---------- 60000ms : keep alive ----------
            case 0:
                // Keep-alive: each run sends a status request and reposts itself 60 s later, so
                // the cycle only stops when message 0 is removed, as the 3000 ms task branches and
                // onConnectChanged do.
                requestStatus();
                // reschedule keep-alive
                handler.sendEmptyMessageDelayed(0, 60000);
                break;

            default:
                break;
        }
    }

    public final void cancelPendingRetry() {
        // Removes any pending message-2 payload resend; dispatchPacket calls this after a type-0x0
        // frame has changed a stored value.
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
    }

    public final void requestStatus() {
        int logCount = LogUtil.logCount;
        // Sends one empty request to 22016 and schedules nothing; the keep-alive cycle of message
        // 0 decides when it repeats.
        sendToDevice(
                DeviceTables.sdkToLegacyMap,
                22016,
                1,
                20,
                new byte[]{}
        );
    }

    public final void requestSyncA() {
        // All five request methods send the same empty request; they differ only in the message
        // code they post afterwards and its delay. Here, message 4 after 100 ms drives the sync
        // loop in onMessage.
        sendToDevice(
                DeviceTables.sdkToLegacyMap,
                22016,
                1,
                20,
                new byte[]{}
        );
        handler.sendEmptyMessageDelayed(4, 100L);
    }

    public final void requestDataSync() {
        sendToDevice(
                DeviceTables.sdkToLegacyMap,
                22016,
                1,
                20,
                new byte[]{}
        );
        // Message 1 after 1000 ms keeps the data-sync loop going. buildPacket and sendData check
        // hasMessages(1) to decide whether a loop is already running.
        handler.sendEmptyMessageDelayed(1, 1000L);
    }

    public final void requestRetryPing() {
        int logCount = LogUtil.logCount;
        sendToDevice(
                DeviceTables.sdkToLegacyMap,
                22016,
                1,
                20,
                new byte[]{}
        );
        // Message 5 after 300 ms continues the ping loop, which applyReadResponse cancels when a
        // 0xa2 response arrives.
        Message msg = new Message();
        msg.what = 5;
        handler.sendMessageDelayed(msg, 300L);
    }

    public final void requestRetryPoll() {
        int logCount = LogUtil.logCount;
        sendToDevice(
                DeviceTables.sdkToLegacyMap,
                22016,
                1,
                20,
                new byte[]{}
        );
        // Message 3 after 300 ms continues the poll loop; cancelPendingTimeout removes it, and the
        // full-config branch of applyReadResponse calls that method.
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessageDelayed(msg, 300L);
    }


    public final void cancelPendingTimeout() {
        // Stops the poll loop by removing any pending message 3.
        if (handler.hasMessages(3)) {
            handler.removeMessages(3);
        }
    }

    public final void applyReadResponse(int deviceIndex, byte[] data) {
        HashMap<Integer, byte[]> targetMap;
        // Changes collected here are handed to sendChanges once decoding ends; the 0xa2 branch
        // sends its own map and returns early.
        HashMap<Integer, byte[]> map = new HashMap<>();

        // =========================
        // 0x45
        // =========================
        if (responseType == (byte) 0x45) {
            targetMap = dataTable.get(deviceIndex);
            if (targetMap == null) return;

            map = new HashMap<>();
            int logCount = LogUtil.logCount;

            // Each of three two-byte fields is compared with its stored value through
            // Arrays.toString, so a stored null (shown as "null") always counts as changed. A
            // change stops the data-sync loop, and if the new value is below the last limit the
            // linked cache is cleared: for example, limit0 at 300 and a new value of 120 clears
            // cache0 and sets limit0 to 120.
            byte[] storedBlock = targetMap.get(4374);
            byte[] dataBlock = new byte[]{data[0], data[1]};
            if (!Arrays.toString(storedBlock).equals(Arrays.toString(dataBlock))) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }

                short intervalSec = ByteUtils.bytesToShort(new byte[]{data[0], data[1]});
                if (intervalSec < limit0) {
                    cache0.clear();
                }
                swapValue(targetMap, map, 4374, ByteUtils.shortToBytes(intervalSec));
                limit0 = intervalSec;
            }

            // Bytes 2–3 go to key 4375, which is paired with limit2 and cache1.
            byte[] storedBlock2 = targetMap.get(4375);
            byte[] dataBlock2 = new byte[]{data[2], data[3]};
            if (!Arrays.toString(storedBlock2).equals(Arrays.toString(dataBlock2))) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }

                short intervalSec2 = ByteUtils.bytesToShort(new byte[]{data[2], data[3]});
                if (intervalSec2 < limit2) {
                    cache1.clear();
                }
                swapValue(targetMap, map, 4375, ByteUtils.shortToBytes(intervalSec2));
                limit2 = intervalSec2;
            }

            // Bytes 4–5 go to key 4361, which is paired with limit1 and cache2; the key and limit
            // pairings are not in numeric order, so keep them matched when editing.
            byte[] storedBlock3 = targetMap.get(4361);
            byte[] dataBlock3 = new byte[]{data[4], data[5]};
            if (!Arrays.toString(storedBlock3).equals(Arrays.toString(dataBlock3))) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }

                short intervalSec3 = ByteUtils.bytesToShort(new byte[]{data[4], data[5]});
                if (intervalSec3 < limit1) {
                    cache2.clear();
                }
                swapValue(targetMap, map, 4361, ByteUtils.shortToBytes(intervalSec3));
                limit1 = intervalSec3;
            }

        }
        // =========================
        // 0xa2
        // =========================
        else if (responseType == (byte) 0xa2) {
            targetMap = dataTable.get(deviceIndex);
            if (targetMap == null)
                return;

            int logCount = LogUtil.logCount;

            // stop ping retry
            if (handler.hasMessages(5)) {
                handler.removeMessages(5);
            }

            // Splits the payload into 50 five-byte chunks: chunks 0–24 go to keys 18–42, and
            // chunks 25–49 go to keys 47–71. For example, key 47 reads bytes 125–129. The data
            // must hold at least 250 bytes, and this branch has no try block.
            int index = 0;
            for (int addr = 18; addr < 43; addr++) {
                byte[] chunk = new byte[5];
                System.arraycopy(data, index * 5, chunk, 0, 5);
                swapValue(targetMap, map, addr, chunk);
                index++;
            }

            index = 25;
            for (int addr = 47; addr < 72; addr++) {
                byte[] chunk = new byte[5];
                System.arraycopy(data, index * 5, chunk, 0, 5);
                swapValue(targetMap, map, addr, chunk);
                index++;
            }

            // Sends its own change map and returns, so the shared sendChanges at the end of the
            // method is not reached twice.
            sendChanges(map, deviceIndex);
            return;
        }
        // =========================
        // full system config
        // =========================
        else {
            targetMap = dataTable.get(deviceIndex);
            if (targetMap == null)
                return;

            int logCount = LogUtil.logCount;
            // Any other response type is decoded as the full system config. It ends the poll loop
            // first, and it reads bytes up to offset 256, so at least 257 bytes are needed.
            cancelPendingTimeout();
            map = new HashMap<>();

            try {
                swapValue(targetMap, map, 0, new byte[]{data[151]});
                swapValue(targetMap, map, 1, new byte[]{data[152], data[153]});
                swapValue(targetMap, map, 2, new byte[]{data[154]});
                swapValue(targetMap, map, 3, new byte[]{data[155]});
                swapValue(targetMap, map, 4, new byte[]{data[162], data[163]});
                swapValue(targetMap, map, 5, new byte[]{data[170], data[171]});

                // For keys 6, 7, 16 and 72, the new byte is compared with the stored one before it
                // is handed to swapValue. A difference cancels the pending keep-alive message 0
                // and posts a follow-up task 3000 ms later, a different task class for each key.
                byte[] curr = targetMap.get(6);
                byte[] next = new byte[]{data[238]};
                if (!Arrays.equals(curr, next)) {
                    if (handler.hasMessages(0)) handler.removeMessages(0);
                    handler.postDelayed(new PeriodicTask(this), 3000L);
                }
                swapValue(targetMap, map, 6, next);

                curr = targetMap.get(7);
                next = new byte[]{data[239]};
                if (!Arrays.equals(curr, next)) {
                    if (handler.hasMessages(0)) handler.removeMessages(0);
                    handler.postDelayed(new RefreshTask(this), 3000L);
                }
                swapValue(targetMap, map, 7, next);

                swapValue(targetMap, map, 8, new byte[]{data[209]});
                swapValue(targetMap, map, 9, new byte[]{data[210]});
                swapValue(targetMap, map, 10, new byte[]{data[211]});
                swapValue(targetMap, map, 11, new byte[]{data[212]});
                swapValue(targetMap, map, 12, new byte[]{data[213]});
                swapValue(targetMap, map, 13, new byte[]{data[214]});
                swapValue(targetMap, map, 14, new byte[]{data[215]});
                swapValue(targetMap, map, 15, new byte[]{data[216]});

                curr = targetMap.get(16);
                next = new byte[]{data[241]};
                if (!Arrays.equals(curr, next)) {
                    if (handler.hasMessages(0)) handler.removeMessages(0);
                    handler.postDelayed(new PollTask(this), 3000L);
                }
                swapValue(targetMap, map, 16, next);

                swapValue(targetMap, map, 17, new byte[]{data[145], data[146], data[147], data[148]});

                // 4374
                swapValue(targetMap, map, 4374, new byte[]{data[244], data[245]});
                short v1 = ByteUtils.bytesToShort(new byte[]{data[244], data[245]});
                if (v1 < limit0)
                    cache0.clear();
                limit0 = v1;

                // 4375
                swapValue(targetMap, map, 4375, new byte[]{data[246], data[247]});
                short v2 = ByteUtils.bytesToShort(new byte[]{data[246], data[247]});
                if (v2 < limit2)
                    cache1.clear();
                limit2 = v2;

                // 4361
                swapValue(targetMap, map, 4361, new byte[]{data[248], data[249]});
                short v3 = ByteUtils.bytesToShort(new byte[]{data[248], data[249]});
                if (v3 < limit1)
                    cache2.clear();
                limit1 = v3;

                // 43 44 45 46
                swapValue(targetMap, map, 43, new byte[]{data[250], data[251]});
                swapValue(targetMap, map, 44, new byte[]{data[252], data[253]});
                swapValue(targetMap, map, 45, new byte[]{data[254]});
                swapValue(targetMap, map, 46, new byte[]{data[255]});

                // 72
                curr = targetMap.get(72);
                next = new byte[]{data[256]};
                if (!Arrays.equals(curr, next)) {
                    if (handler.hasMessages(0)) handler.removeMessages(0);
                    handler.postDelayed(new PollTask2(this), 3000L);
                }
                swapValue(targetMap, map, 72, next);

            } catch (Exception e) {
                ErrorLogger.logError(e, MessageBuilder.create("resSystemConfig-Exception:"), "");
            }
        }
        sendChanges(map, deviceIndex);
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {

        // Stores the payload under the frame's id and its getLength() code, and returns the short
        // 0 as bytes.
        setData(dataFrame.getId(), dataFrame.getLength(), dataFrame.getPayload());
        return ByteUtils.shortToBytes(0);

    }

    /*---------------------------------- Parse ----------------------------------*/

    public final void handleShortPacket(byte[] data) {
        // The first two bytes, which include the type nibble, form the key: 16392 is 0x4008, so
        // only a type-0x4 packet can match it and restart the data sync. data[4] is a signed byte,
        // so values 0x80–0xFF are negative and fall into the {0, 0} result together with 0 and 1.
        // At least five bytes are required.
        short value = ByteUtils.bytesToShort(new byte[]{data[0], data[1]});
        if (value == 16392) {
            requestDataSync();
        }
        if (data[4] > 1) {
            completeRequest(value, new byte[]{1, data[4]});
        } else {
            completeRequest(value, new byte[]{0, 0});
        }
    }

    public final void dispatchPacket(int deviceIndex, byte[] data) {
        // The packet type is the high nibble of data[0]. Because bytes are signed, the shift
        // sign-extends and the mask removes the extra bits: data[0] = 0x93 is -109, shifting right
        // by 4 gives -7, and -7 & 0xF is 9.
        int cmdType = (data[0] >> 4) & 0xF;
        switch (cmdType) {

            case 0x0: {
                short frameLen =
                        ByteUtils.bytesToShort(new byte[]{data[2], data[3]});
                // responseType is saved before the length test, so a multi-frame payload is later
                // decoded by the subtype carried in its header.
                responseType = data[1];

                // A length above 4 means the value spans several frames; the start is buffered and
                // the matching type-0x1 frames finish it. Otherwise the value sits in data[4]
                // onward of this single frame.
                if (frameLen > 4) {
                    frameBuffer = copyPayload(frameLen, data);
                    break;
                }
                int logCount = LogUtil.logCount;
                // Single-frame values always go to the 22016 data map, whatever deviceIndex was
                // given.
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);
                if (targetMap == null) return;
                // an unchanged value ends handling; a changed one cancels the pending frame retry
                switch (data[1]) {
                    // Subcodes map to fillGroup2 keys with the same widths: 0x06 goes to 17 (four
                    // bytes), 0x0F and 0x13 go to 4 and 5, 0x08–0x0B go to 0–3, 0x40, 0x41 and
                    // 0x43 go to 6, 7 and 16, and 0x29–0x30 go to keys 8–15 in order.
                    case 0x06:
                        if (Arrays.toString(targetMap.get(17))
                                .equals(Arrays.toString(new byte[]{data[4], data[5], data[6], data[7]}))) {
                            return;
                        }
                        setData(22016, 17, new byte[]{data[4], data[5], data[6], data[7]});
                        break;

                    case 0x0F:
                        if (Arrays.toString(targetMap.get(4))
                                .equals(Arrays.toString(new byte[]{data[4], data[5]}))) {
                            return;
                        }
                        setData(22016, 4, new byte[]{data[4], data[5]});
                        break;

                    case 0x13:
                        if (Arrays.toString(targetMap.get(5))
                                .equals(Arrays.toString(new byte[]{data[4], data[5]}))) {
                            return;
                        }
                        setData(22016, 5, new byte[]{data[4], data[5]});
                        break;

                    case 0x43:
                        if (Arrays.toString(targetMap.get(16))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 16, new byte[]{data[4]});
                        break;

                    case 0x45:
                        // A 0x45 frame always stops the data-sync loop. Each of its three fields
                        // is written only if it differs, and the limit is updated inside the
                        // setData argument. The case then returns without calling
                        // cancelPendingRetry.
                        if (this.handler.hasMessages(1)) {
                            this.handler.removeMessages(1);
                        }
                        if (!Arrays.toString(targetMap.get(4374))
                                .equals(Arrays.toString(new byte[]{data[4], data[5]}))) {
                            setData(22016, 4374, ByteUtils.shortToBytes(
                                    limit0 = ByteUtils.bytesToShort(new byte[]{data[4], data[5]})));
                        }
                        if (!Arrays.toString(targetMap.get(4375))
                                .equals(Arrays.toString(new byte[]{data[6], data[7]}))) {
                            setData(22016, 4375, ByteUtils.shortToBytes(
                                    limit2 = ByteUtils.bytesToShort(new byte[]{data[6], data[7]})));
                        }
                        if (!Arrays.toString(targetMap.get(4361))
                                .equals(Arrays.toString(new byte[]{data[8], data[9]}))) {
                            setData(22016, 4361, ByteUtils.shortToBytes(
                                    limit1 = ByteUtils.bytesToShort(new byte[]{data[8], data[9]})));
                        }
                        return;

                    case 0x40:
                        if (Arrays.toString(targetMap.get(6))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 6, new byte[]{data[4]});
                        break;

                    case 0x41:
                        if (Arrays.toString(targetMap.get(7))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 7, new byte[]{data[4]});
                        break;

                    case 0x08:
                        if (Arrays.toString(targetMap.get(0))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 0, new byte[]{data[4]});
                        break;

                    case 0x09:
                        if (Arrays.toString(targetMap.get(1))
                                .equals(Arrays.toString(new byte[]{data[4], data[5]}))) {
                            return;
                        }
                        setData(22016, 1, new byte[]{data[4], data[5]});
                        break;

                    case 0x0A:
                        if (Arrays.toString(targetMap.get(2))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 2, new byte[]{data[4]});
                        break;

                    case 0x0B:
                        if (Arrays.toString(targetMap.get(3))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 3, new byte[]{data[4]});
                        break;

                    case 0x29:
                        if (Arrays.toString(targetMap.get(8))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 8, new byte[]{data[4]});
                        break;

                    case 0x2A:
                        if (Arrays.toString(targetMap.get(9))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 9, new byte[]{data[4]});
                        break;

                    case 0x2B:
                        if (Arrays.toString(targetMap.get(10))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 10, new byte[]{data[4]});
                        break;

                    case 0x2C:
                        if (Arrays.toString(targetMap.get(11))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 11, new byte[]{data[4]});
                        break;

                    case 0x2D:
                        if (Arrays.toString(targetMap.get(12))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 12, new byte[]{data[4]});
                        break;

                    case 0x2E:
                        if (Arrays.toString(targetMap.get(13))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 13, new byte[]{data[4]});
                        break;

                    case 0x2F:
                        if (Arrays.toString(targetMap.get(14))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 14, new byte[]{data[4]});
                        break;

                    case 0x30:
                        if (Arrays.toString(targetMap.get(15))
                                .equals(Arrays.toString(new byte[]{data[4]}))) {
                            return;
                        }
                        setData(22016, 15, new byte[]{data[4]});
                        break;

                    // An unknown subcode is ignored, and the pending payload resend is left
                    // running.
                    default:
                        return;
                }

                // Reached only when a case above stored a changed value.
                cancelPendingRetry();
                break;
            }

            case 0x1: {
                // mergeBytes adds this frame to frameBuffer; applyReadResponse runs only when it
                // returns a non-null frame.
                byte[] frame = mergeBytes(frameBuffer, data);
                if (frame != null) {
                    int logCount = LogUtil.logCount;
                    applyReadResponse(deviceIndex, frame);
                }
                break;
            }


            case 0x4:
            case 0x2:
                handleShortPacket(data);
                break;

            case 0x6: {
                short value = ByteUtils.bytesToShort(new byte[]{data[0], data[1]});
                // Type 0x6 carries its length in the low 12 bits of the first two bytes: bytes
                // 0x60 and 0x2D give 0x602D & 0xFFF = 45. Bytes 2–3 are saved as recordSize for
                // the type-0x7 frames that follow.
                short len = (short) (value & 0xFFF);
                recordSize = ByteUtils.bytesToShort(new byte[]{data[2], data[3]});

                if (len > 0x04) {
                    pageBuffer = copyPayload(len, data);
                } else {
                    // A short type-0x6 frame with a fifth byte reports that byte through
                    // sendStatus instead of starting a page.
                    if (data.length > 4) {
                        sendStatus(data[4]);
                    }
                }
                break;
            }

            case 0x7: {
                byte[] page = mergeBytes(pageBuffer, data);
                if (page != null) {
                    // The record count is the buffered page length divided by 15, using integer
                    // division: 45 bytes give 3 records, and 50 bytes also give 3.
                    storeRecords(deviceIndex, page, (short) (pageBuffer.length / 0xf), recordSize);
                }
                break;
            }

            case 0x8: {
                // A type-0x8 header buffers a node list only if its length is above 4; a shorter
                // one is dropped without a reply.
                short len = ByteUtils.bytesToShort(new byte[]{data[2], data[3]});

                if (len > 0x04) {
                    recordBuffer = copyPayload(len, data);
                }
                break;
            }

            case 0x9: {
                byte[] recordData = mergeBytes(recordBuffer, data);
                if (recordData != null) {
                    // The record count comes from the header buffer's length. The previous keys
                    // are copied before activeKeys is cleared, so they can still be compared with
                    // the new list.
                    short totalLen = (short) recordBuffer.length;
                    List<Integer> oldKeys = new ArrayList<>(activeKeys);
                    activeKeys.clear();

                    // each 23-byte record: 3-byte address followed by 20 bytes of text
                    for (int i = 0; i < (totalLen / 0x17); i++) {
                        // With totalLen 46 there are two records, at offsets 0 and 23; the text of
                        // record 1 is read from bytes 26–45.
                        byte[] devId = new byte[3];
                        System.arraycopy(recordData, i * 0x17, devId, 0, 3);

                        DeviceNode node = new DeviceNode();
                        byte[] raw = new byte[30];

                        for (int j = 0; j < 20; j++) {
                            byte b = recordData[(3 + j) + (i * 0x17)];
                            int unsigned = b & 0xFF;
                            // A 0xFF text byte is stored as 0. The label array has 30 bytes, so
                            // its last 10 bytes stay zero.
                            raw[j] = (unsigned == 0xFF) ? 0x00 : b;
                        }

                        node.setAddress(devId);
                        node.setLabel(raw);

                        // The registry key is the three address bytes preceded by a zero byte, so
                        // the same address always maps to the same key.
                        int key = ByteUtils.bytesToInt(
                                new byte[]{0, devId[0], devId[1], devId[2]}
                        );

                        ItemRegistry.getInstance().nodeMap.put(key, node);
                        activeKeys.add(key);
                    }

                    // Nodes listed last time but missing now are removed from the registry, while
                    // the nodes just added stay.
                    for (int i = 0; i < oldKeys.size(); i++) {
                        if (!activeKeys.contains(oldKeys.get(i))) {
                            ItemRegistry.getInstance().nodeMap.remove(oldKeys.get(i));
                        }
                    }
                }
                break;
            }

            case 0xa: {
                // A type-0xa packet ends the sync loop driven by message 4.
                if (handler.hasMessages(4)) {
                    handler.removeMessages(4);
                }
                HashMap<Integer, byte[]> targetMap = dataTable.get(deviceIndex);
                if (targetMap == null)
                    return;

                // Bytes 2–3 serve as a length. A value of 0 resets key 4119 to 220 zero bytes,
                // unless it already holds exactly that; a value above 4 starts buffering the
                // block.
                short offset = ByteUtils.bytesToShort(new byte[]{data[2], data[3]});
                if (offset == 0) {
                    byte[] zeroData = new byte[0xdc];
                    byte[] current = targetMap.get(4119);
                    if (!Arrays.equals(current, zeroData)) {
                        setData(deviceIndex, 4119, new byte[0xdc]);
                    }
                    int logCount = LogUtil.logCount;
                }

                if (offset > 0x04) {
                    configBuffer = copyPayload(offset, data);
                }
                break;
            }

            case 0xb: {
                byte[] configData = mergeBytes(configBuffer, data);
                if (configData != null) {
                    // The usable length is the smallest of the header buffer length, the joined
                    // data length and 220, so the copy below never overruns the 220-byte block.
                    short newLen = (short) Math.min(Math.min(configBuffer.length, configData.length), 0xdc);

                    HashMap<Integer, byte[]> targetMap = dataTable.get(deviceIndex);
                    if (targetMap == null)
                        return;


                    byte[] full = new byte[0xdc];
                    for (int i = 0; i < newLen; i++) {
                        full[i] = configData[i];
                    }

                    // Key 4119 must already hold an array here. fillGroup0 only adds it when the
                    // command port supplies data, but the reset paths in case 0xa and
                    // onConnectChanged also store 220 zero bytes there.
                    byte[] oldData = targetMap.get(4119);

                    // length of the stored block without trailing zeros
                    int oldLen = oldData.length;
                    // Scans back from the end to the last non-zero byte: {5, 6, 0, 0} gives an
                    // oldLen of 2, and an all-zero block gives 0.
                    while (true) {
                        oldLen--;
                        if (oldLen < 0) {
                            oldLen = 0;
                            break;
                        } else if (oldData[oldLen] != 0) {
                            oldLen++;
                            break;
                        }
                    }
                    if (oldLen <= newLen) {
                        boolean changed = false;
                        for (int i = 0; i < newLen; i++) {
                            if (oldData[i] != full[i]) {
                                changed = true;
                                break;
                            }
                        }
                        if (changed) {
                            byte[] cutData = new byte[newLen];
                            System.arraycopy(full, 0, cutData, 0, newLen);
                        }
                    } else {
                        byte[] cutData = new byte[newLen];
                        System.arraycopy(full, 0, cutData, 0, newLen);
                    }
                    // The block is stored zero-padded to its full 220 bytes.
                    setData(deviceIndex, 4119, full);
                }
                break;
            }

            default:
                break;
        }
    }


    @Override
    public void sendData(int port, int deviceIndex, int command, byte[] data) {
        // Only port 0 is handled, and each call on it marks 22016 as connected before the command
        // is decoded.
        if (port != 0) {
            return;
        }
        updateConnectState(port, 22016, true);
        HashMap<Integer, byte[]> map;
        switch (command) {
            case 1120: {
                map = new HashMap<>();
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);

                if (targetMap == null)
                    return;
                // Command 1120 spreads single bits into one-byte keys. For data[0] = 0x2D (bits 0,
                // 2, 3 and 5 set), key 0x1000 gets 1, 4097 gets 0, 4098 and 4099 get 1, 0x1004
                // gets 0 and 0x1005 gets 1.
                swapValue(targetMap, map, 0x1000,
                        new byte[]{(byte) (data[0] & 1)});
                swapValue(targetMap, map, 4097,
                        new byte[]{(byte) ((data[0] >> 1) & 1)});
                swapValue(targetMap, map, 4098,
                        new byte[]{(byte) ((data[0] >> 2) & 1)});
                swapValue(targetMap, map, 4099,
                        new byte[]{(byte) ((data[0] >> 3) & 1)});
                swapValue(targetMap, map, 0x1004,
                        new byte[]{(byte) ((data[0] >> 4) & 1)});
                swapValue(targetMap, map, 0x1005,
                        new byte[]{(byte) ((data[0] >> 5) & 1)});
                swapValue(targetMap, map, 0x1006,
                        new byte[]{(byte) ((data[1] >> 1) & 1)});
                swapValue(targetMap, map, 0x1020,
                        new byte[]{(byte) ((data[1] >> 2) & 1)});
                swapValue(targetMap, map, 0x1021,
                        new byte[]{(byte) ((data[1] >> 3) & 1)});
                swapValue(targetMap, map, 0x1022,
                        new byte[]{(byte) ((data[1] >> 4) & 1)});
                swapValue(targetMap, map, 0x1023,
                        new byte[]{(byte) ((data[1] >> 5) & 1)});
                swapValue(targetMap, map, 0x1019,
                        new byte[]{(byte) ((data[1] >> 6) & 1)});
                // The signed shift sign-extends, but masking with 1 still isolates bit 7: (byte)
                // 0x80 is -128, shifting right by 7 gives -1, and -1 & 1 is 1.
                swapValue(targetMap, map, 0x101a,
                        new byte[]{(byte) (data[1] >> 7 & 1)});
                swapValue(targetMap, map, 0x1024,
                        new byte[]{(byte) (data[2] & 1)});
                swapValue(targetMap, map, 0x1026,
                        new byte[]{(byte) ((data[2] >> 1) & 1)});
                break;
            }

            case 1121: {
                map = new HashMap<>();
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);

                if (targetMap == null)
                    return;
                swapValue(targetMap, map, 0x1007,
                        new byte[]{(byte) (data[0] >> 3 & 1)});
                swapValue(targetMap, map, 0x1013,
                        new byte[]{(byte) ((data[0] >> 7) & 1)});
                swapValue(targetMap, map, 0x1014,
                        new byte[]{(byte) (data[1] >> 2 & 1)});
                swapValue(targetMap, map, 0x1015,
                        new byte[]{(byte) (data[1] >> 5 & 1)});
                swapValue(targetMap, map, 0x1016,
                        new byte[]{(byte) (data[2] & 1)});
                swapValue(targetMap, map, 0x1008,
                        new byte[]{(byte) (data[3] >> 3 & 1)});
                swapValue(targetMap, map, 0x1018,
                        new byte[]{(byte) (data[4] & 1)});
                swapValue(targetMap, map, 0x1009,
                        new byte[]{(byte) (data[4] >> 3 & 1)});
                // Key 0x100a takes the top two bits as a value from 0 to 3: data[4] = (byte) 0xC0
                // shifted right by 6 gives -1, and -1 & 3 is 3.
                swapValue(targetMap, map, 0x100a,
                        new byte[]{(byte) ((data[4] >> 6) & 3)});
                // Key 0x1118 is two bytes wide, so the three low bits of data[5] go in its second
                // byte after a zero first byte.
                swapValue(targetMap, map, 0x1118,
                        new byte[]{0, (byte) (data[5] & 7)});
                swapValue(targetMap, map, 0x101b,
                        new byte[]{(byte) (data[6] & 1)});
                swapValue(targetMap, map, 0x101c,
                        new byte[]{(byte) ((data[6] >> 1) & 1)});
                swapValue(targetMap, map, 0x101d,
                        new byte[]{(byte) ((data[6] >> 2) & 1)});
                swapValue(targetMap, map, 0x101e,
                        new byte[]{(byte) ((data[6] >> 3) & 1)});
                swapValue(targetMap, map, 0x100b,
                        new byte[]{(byte) (data[7] & 1)});
                swapValue(targetMap, map, 0x101f,
                        new byte[]{(byte) ((data[7] >> 1) & 1)});
                break;
            }

            case 1129: {
                map = new HashMap<>();
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);

                if (targetMap == null)
                    return;
                swapValue(targetMap, map, 4108, new byte[]{(byte) (data[0] & 1)});
                swapValue(targetMap, map, 4109, new byte[]{(byte) (data[0] >> 1 & 1)});
                swapValue(targetMap, map, 4110, new byte[]{(byte) (data[0] >> 2 & 1)});
                swapValue(targetMap, map, 4111, new byte[]{(byte) (data[0] >> 3 & 1)});
                swapValue(targetMap, map, 4112, new byte[]{(byte) (data[0] >> 4 & 1)});
                swapValue(targetMap, map, 4113, new byte[]{(byte) (data[0] >> 5 & 1)});
                swapValue(targetMap, map, 4114, new byte[]{(byte) (data[0] >> 6 & 1)});
                // If any collected entry differs from the stored entry for the same key, the
                // keep-alive message is cancelled and KeepAliveTask is posted 3000 ms later. The
                // loop stops at the first difference, so at most one task is posted per call.
                for (Integer key : map.keySet()) {
                    if (!Arrays.equals(map.get(key), targetMap.get(key))) {
                        if (handler.hasMessages(0)) {
                            handler.removeMessages(0);
                        }
                        handler.postDelayed(new KeepAliveTask(this), 3000L);
                        break;
                    }
                }
                break;
            }

            case 1126: {
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);
                if (targetMap == null)
                    return;
                map = new HashMap<>();
                // Commands 1126, 1112, 1113 and 1114 pass byte pairs from data to
                // ResponseWriter.encodeAndWrite, each pair going to one of the two-byte keys
                // seeded by fillGroup1.
                ResponseWriter.encodeAndWrite(new byte[]{data[0], data[1]}, this, targetMap, map, 4364);
                ResponseWriter.encodeAndWrite(new byte[]{data[6], data[7]}, this, targetMap, map, 4353);
                break;
            }

            case 1134:
                // Command 1134 carries a raw packet, which goes through dispatchPacket for 22016
                // and returns before the shared sendChanges at the end.
                dispatchPacket(22016, data);
                return;

            case 1112: {
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);
                if (targetMap == null)
                    return;
                map = new HashMap<>();
                ResponseWriter.encodeAndWrite(new byte[]{data[0], data[1]}, this, targetMap, map, 4362);
                ResponseWriter.encodeAndWrite(new byte[]{data[2], data[3]}, this, targetMap, map, 4352);
                ResponseWriter.encodeAndWrite(new byte[]{data[4], data[5]}, this, targetMap, map, 4363);
                ResponseWriter.encodeAndWrite(new byte[]{data[6], data[7]}, this, targetMap, map, 4360);
                break;
            }

            case 1113: {
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);
                if (targetMap == null)
                    return;
                map = new HashMap<>();
                ResponseWriter.encodeAndWrite(new byte[]{data[4], data[5]}, this, targetMap, map, 4365);
                ResponseWriter.encodeAndWrite(new byte[]{data[6], data[7]}, this, targetMap, map, 4366);
                break;
            }

            case 1114: {
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);
                if (targetMap == null)
                    return;
                map = new HashMap<>();
                ResponseWriter.encodeAndWrite(new byte[]{data[0], data[1]}, this, targetMap, map, 4367);
                swapValue(targetMap, map, 4368, new byte[]{data[2]});
                swapValue(targetMap, map, 4369, new byte[]{data[3]});
                ResponseWriter.encodeAndWrite(new byte[]{data[4], data[5]}, this, targetMap, map, 4370);
                ResponseWriter.encodeAndWrite(new byte[]{data[6], data[7]}, this, targetMap, map, 4371);
                break;
            }

            case 1115: {
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);
                if (targetMap == null)
                    return;
                map = new HashMap<>();
                swapValue(targetMap, map, 4354, new byte[]{data[0]});
                swapValue(targetMap, map, 4355, new byte[]{data[1]});
                swapValue(targetMap, map, 4356, new byte[]{data[2]});
                swapValue(targetMap, map, 4357, new byte[]{data[3]});
                // Key 4372 keeps only the three low bits of data[4], giving a value from 0 to 7.
                swapValue(targetMap, map, 4372, new byte[]{(byte) (data[4] & 7)});
                swapValue(targetMap, map, 4358, new byte[]{data[6]});
                swapValue(targetMap, map, 4359, new byte[]{data[7]});
                break;
            }

            case 1116: {
                byte value = data[0];
                // The byte is widened to short for the comparison. Since no byte equals the start
                // value 128, the first message after a connect always restarts the sync loop.
                if (value != modeFlag) {
                    int logCount = LogUtil.logCount;
                    syncCount = 0;
                    requestSyncA();
                    modeFlag = value;
                }
                byte state = data[1];
                if (state != stateFlag) {
                    int logCount = LogUtil.logCount;
                    // A state change starts a fresh data sync, clearing all three caches first,
                    // only when no message 1 is pending. stateFlag is updated even when a loop is
                    // already running.
                    if (!handler.hasMessages(1)) {
                        queryCount = 0;
                        cache0.clear();
                        cache1.clear();
                        cache2.clear();
                        requestDataSync();
                    }
                    stateFlag = state;
                }

                byte level = data[2];
                if (level != levelFlag) {
                    int logCount = LogUtil.logCount;
                    // A level change restarts the poll loop from a zero count and posts ResetTask
                    // 20 ms later.
                    cancelPendingTimeout();
                    pollCount = 0;
                    requestRetryPoll();
                    handler.postDelayed(new ResetTask(this), 20);
                    levelFlag = level;
                }
                // The flag checks above run even when there is no data map; only the two field
                // writes below need one.
                HashMap<Integer, byte[]> targetMap = dataTable.get(22016);
                if (targetMap == null) {
                    return;
                }
                map = new HashMap<>();
                swapValue(targetMap, map, 4377, new byte[]{data[4], data[5]});
                swapValue(targetMap, map, 4373, new byte[]{data[6], data[7]});
                break;
            }

            case 1117:
                // Command 1117 passes four time bytes to the command port under -1, if one exists,
                // and returns without a change map.
                if (MainService.getInstance().getShortPortMap().get((short) -1) != null) {
                    ((CommandPort) MainService.getInstance().getShortPortMap().get((short) -1))
                            .syncTime(22016, new byte[]{data[0], data[1], data[2], data[3]});
                }
                return;

            default:
                return;
        }
        // Only the cases that end with break reach this point; the cases that return skip it.
        sendChanges(map, 22016);
    }

    @Override
    public void onConnectChanged(int state, int deviceId, boolean online) {
        // Events for a device without a data map are ignored, so connected is not updated for
        // them.
        HashMap<Integer, byte[]> map = dataTable.get(deviceId);
        if (map == null) {
            return;
        }
        if (online) {
            connected = true;
            // Only an online event with state 0 resets the session: it restarts the 60 s
            // keep-alive with an immediate status request, returns the three flags to 128, blanks
            // key 4119 and restarts the sync loop. Online events with any other state only set
            // connected.
            if (state == 0) {
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                requestStatus();
                handler.sendEmptyMessageDelayed(0, 60000L);
                levelFlag = 128;
                modeFlag = 128;
                stateFlag = 128;
                byte[] blank = new byte[220];
                if (!Arrays.equals(map.get(4119), blank)) {
                    setData(deviceId, 4119, blank);
                }
                syncCount = 0;
                requestSyncA();
            }
        } else {
            connected = false;
            // Going offline removes every node listed in activeKeys from the registry and refills
            // caches 1, 0 and 2 for this device.
            for (int i = 0; i < activeKeys.size(); i++) {
                ItemRegistry.getInstance().nodeMap.remove(activeKeys.get(i));
            }
            fillCache(1, deviceId);
            fillCache(0, deviceId);
            fillCache(2, deviceId);
            // The type is shifted right by 8 and cast to short before the test, so a type of
            // 0x5601 gives 0x56, which is 86.
            HashMap<Integer, Integer> typeMap = MainService.getInstance().getDeviceIdMap();
            for (Integer key : typeMap.keySet()) {
                int id = key;
                // devices of type 86 are cleared as well
                if ((short) (typeMap.get(id).intValue() >> 8) == 86) {
                    BaseDevice device = MainService.getInstance().getPortMap().get(id);
                    if (device != null) {
                        device.fillCache(1, id);
                        device.fillCache(0, id);
                        device.fillCache(2, id);
                    }
                }
            }
            // The timestamp kept for 22016 on the command port is cleared last, and only if that
            // port is registered under -1.
            CommandPort commandPort = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
            if (commandPort != null) {
                commandPort.clearTimeStamp(22016);
            }
        }
    }

}
