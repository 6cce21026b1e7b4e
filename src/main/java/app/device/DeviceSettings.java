/*
 * Decodes status frames from one device, keyed by length codes 1136 to 1147, into a per-device
 * byte-array table under id 18432 (0x4800), and pushes the changed entries through the base class.
 * The fillGroup methods create the default table entries. sendData looks up the existing entry,
 * collects new values into a temporary change map, and sends that map in one sendChanges call. A
 * handler message with what=2, scheduled one second after each status request, drives retries
 * until a 1141 reply cancels it. The three mode flags are rebuilt into the 160-byte entry 4125 on
 * connect, on disconnect and on every 1136 frame.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import app.util.ByteUtils;
import model.DeviceNode;
import device.base.BaseDevice;
import device.base.BasePort;
import device.codes.DeviceTables;
import command.CommandEntry;
import command.ItemRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceSettings extends BaseDevice {
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built object;
     * release sets it back to null.
     */
    public static volatile DeviceSettings instance;
    /**
     * These flags decide which mode numbers sendModeFlags writes. flag1Inactive becomes true on
     * connect; all three become false on disconnect.
     */
    public boolean flag3Active,flag2Active, flag1Inactive;
    /**
     * Counts status-request timeouts. It is reset only when a 1141 reply of fragment type 2 or 4
     * arrives.
     */
    public int retryCount = 0;
    /**
     * Single-thread scheduler created by the first getInstance call; release shuts it down and
     * clears it so a new instance builds its own.
     */
    public ScheduledExecutorService scheduler = null;
    /**
     * Holds the first fragment of a 1141 payload (type 0) until a type 1 fragment arrives to be
     * merged with it.
     */
    public byte[] partialData;

    public DeviceSettings(Context context) {
        super(context);
    }

    /**
     * Only the first call uses its context; later calls return the cached instance. On creation,
     * ResetTask2 is scheduled to run 3 s later and then 30 s after each run finishes, because
     * fixed delay counts from the end of a run.
     */
    public static DeviceSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceSettings.class) {
                if (instance == null) {
                    instance = new DeviceSettings(context);
                    DeviceSettings settings = instance;
                    if (settings.scheduler == null) {
                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("EMPSetting"));
                        settings.scheduler = executor;
                        executor.scheduleWithFixedDelay(new ResetTask2(settings), 3000L, 30000L, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Sends a request to device 18432 and arms a one-second timeout (what=2). handleOtherMessage
     * retries on that timeout, and a matching 1141 reply removes it.
     */
    public final void requestStatus() {
        sendToDevice(DeviceTables.sdkToLegacyMap, 18432, 1, 20, new byte[]{});
        handler.sendEmptyMessageDelayed(2, 1000L);
    }

    /**
     * Rebuilds entry 4125 from the current flags and sends the change for the given device. It
     * does nothing if that device has no table yet.
     */
    public final void sendModeFlags(int device) {
        HashMap<Integer, byte[]> temp = new HashMap<>();
        HashMap<Integer, byte[]> old = dataTable.get(device);
        if (old == null)
            return;
        // Same 160-byte layout as the default in fillGroup0. Each active mode number takes a
        // 4-byte slot at offset 4 + i*16, and unused slots stay zero.
        byte[] data = new byte[160];
        List<Integer> list = new ArrayList<>();
        if (!flag1Inactive) {
            list.add(1);
        }
        if (flag2Active) {
            list.add(2);
        }
        if (flag3Active) {
            list.add(3);
        }

        // Example: flag1Inactive false and flag3Active true give list [1, 3], written at offsets 4
        // and 20; with all three flags inactive the array stays all zero.
        for (int i = 0; i < list.size(); i++) {
            System.arraycopy(ByteUtils.intToBytes(list.get(i)), 0, data, 4 + i * 16, 4);
        }
        swapValue(old, temp, 4125, data);
        sendChanges(temp, device);
    }

    /**
     * Returns a new fixed list on every call, so callers may change it without affecting later
     * calls.
     */
    @Override
    public List<Byte> getByteList() {
        List<Byte> byteList  = new ArrayList<>();
        byteList.add((byte) 0x01);
        byteList.add((byte) 0x18);
        byteList.add((byte) 0xA0);
        byteList.add((byte) 0xF7);
        byteList.add((byte) 0xB2);

        byteList.add((byte) 0x18);
        byteList.add((byte) 0xA0);
        byteList.add((byte) 0xF7);
        byteList.add((byte) 0xB2);

        byteList.add((byte) 0x02);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x04);
        byteList.add((byte) 0x75);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x04);
        byteList.add((byte) 0x76);

        return byteList;
    }

    @Override
    public List<Byte> buildCommand(int cid) {
        return null;
    }

    /**
     * 特殊处理：接收数据 就地解析并保存缓存
     */
    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        // Stores the payload in place by frame id and length instead of decoding it here, and
        // always returns the 2-byte encoding of 0.
        setData(dataFrame.getId(), dataFrame.getLength(), dataFrame.getPayload());
        return ByteUtils.shortToBytes(0);
    }

    @Override
    public void handleOtherMessage(Message msg) {
        // what=1 sends the same request as requestStatus but with argument 0 and no timeout.
        // what=2 is the timeout: starting from 0, the first two timeouts resend and the third
        // stops, so there are at most two resends after the first request.
        switch (msg.what){
            case 1:
                sendToDevice(DeviceTables.sdkToLegacyMap, 18432, 0, 20, new byte[] {});
                break;
            case 2:
                retryCount++;
                if (retryCount < 3){
                    requestStatus();
                }
                break;
        }
    }

    @Override
    public byte[] buildPacket(BasePort source, BasePort target, DataFrame frame, Frame oldFrame) {
        int id = frame.getId();
        int length = frame.getLength();
        byte[] packet;
        // The sequence number comes from the map that cacheGroup4 stores under a device id, looked
        // up here by frame id and then by length.
        int sequence = versionTable.get(id).get(length);

        // CAN sources return the fixed code 0x0003 only for 7-byte frames; any other length is
        // forwarded with the looked-up sequence, and null tells the caller there is no direct
        // reply. Every non-CAN source gets 0x0003.
        if (source instanceof SocketCanPort || source instanceof CanPort) {
            if (length == 7) {
                return ByteUtils.shortToBytes(0x0003);
            } else {
                forwardCommand(source, target, sequence, frame, oldFrame);
                return null;
            }
        } else {
            packet= ByteUtils.shortToBytes(0x0003);
        }
        return packet;
    }

    /**
     * Only length code 1141 counts; it is the reply that cancels or restarts the status-request
     * timeout in sendData.
     */
    @Override
    public boolean checkState(int code) {
        return code == 1141;
    }

    @Override
    public void cacheGroup4(int deviceId) {
        HashMap<Integer, Integer> cacheMap = new HashMap<>();
        // The nested calls are evaluated from the innermost outward, each result feeding the next
        // call as an argument. The outermost result becomes a key in cacheMap with value 16397,
        // and the finished map becomes the versionTable entry that buildPacket reads.
        cacheMap.put(MapPutUtil.putAndReturn(16408, cacheMap,
                MapPutUtil.putAndReturn(16407, cacheMap,
                MapPutUtil.putAndReturn(16406, cacheMap,
                MapPutUtil.putAndReturn(16405, cacheMap,
                MapPutUtil.putAndReturn(16404, cacheMap,
                MapPutUtil.putAndReturn(16396, cacheMap,
                MapPutUtil.putAndReturn(16395, cacheMap,
                MapPutUtil.putAndReturn(16394, cacheMap,
                MapPutUtil.putAndReturn(16393, cacheMap,
                MapPutUtil.putAndReturn(16392, cacheMap,
                MapPutUtil.putAndReturn(16391, cacheMap,
                MapPutUtil.putAndReturn(16390, cacheMap,
                MapPutUtil.putAndReturn(16389, cacheMap,
                MapPutUtil.putAndReturn(16388, cacheMap,
                MapPutUtil.putAndReturn(16387, cacheMap,
                MapPutUtil.putAndReturn(16386, cacheMap,
                MapPutUtil.putAndReturn(16385, cacheMap,
                MapPutUtil.putAndReturn(16384, cacheMap,
                MapPutUtil.putAndReturn(7, cacheMap, MapPutUtil.putAndReturn(8195, cacheMap, MapPutUtil.putAndReturn(8194, cacheMap, MapPutUtil.putAndReturn(8193, cacheMap, MapPutUtil.putAndReturn(8192, cacheMap, 3, 4), 5), 6), 7),
                8192), 8193), 8194), 8195), 8196), 8197), 8198), 8199), 8200), 8201), 8202), 8203), 8204), 8205), 8206),
                8207), 8208), 8209), 8210), 16397);
        versionTable.put(deviceId, cacheMap);
    }

    @Override
    public void fillGroup1(int deviceId, HashMap<Integer, byte[]> old) {
        // Default sizes here must match what sendData writes. For example, 4357 (0x1105) and 4368
        // (0x1110) start as 0xFF 0xFF and later receive 2-byte values from cases 1145 and 1144.
        for (int i = 0x1100; i <= 0x1103; i++) {
            old.put(i, new byte[1]);
        }
        old.put(4356, new byte[]{(byte) 0xFF, (byte) 0xFF});
        old.put(4357, new byte[]{(byte) 0xFF, (byte) 0xFF});
        for (int i = 0x1106; i <= 0x1109; i++) {
            old.put(i, new byte[2]);
        }
        for (int i = 0x110A; i <= 0x110B; i++) {
            old.put(i, new byte[1]);
        }
        for (int i = 0x110C; i <= 0x110C; i++) {
            old.put(i, new byte[2]);
        }
        old.put(4365, new byte[]{(byte) 0xFF, (byte) 0xFF});
        for (int i = 0x110E; i <= 0x110F; i++) {
            old.put(i, new byte[1]);
        }
        old.put(4368, new byte[]{(byte) 0xFF, (byte) 0xFF});
        for (int i = 0x1111; i <= 0x1115; i++) {
            old.put(i, new byte[1]);
        }
        for (int i = 0x1116; i <= 0x1119; i++) {
            old.put(i, new byte[2]);
        }
        for (int i = 0x111A; i <= 0x111E; i++) {
            old.put(i, new byte[1]);
        }
        for (int i = 0x111F; i <= 0x1121; i++) {
            old.put(i, new byte[2]);
        }

    }

    @Override
    public void fillGroup2(int deviceId, HashMap<Integer, byte[]> old) {
        // Keys 0–7 are 2-byte slots. Case 1145 fills 0–2 with a zero high byte, and the merged
        // 1141 payload fills 3–7.
        for (int i = 0; i <= 7; i++) {
            old.put(i, new byte[2]);
        }
    }

    @Override
    public void fillGroup3(int deviceId, HashMap<Integer, byte[]> old) {
        for (int i = 0x100; i <= 0x10b; i++) {
            old.put(i, new byte[1]);
        }
        old.put(268, new byte[2]);
        for (int i = 0x10D; i <= 0x116; i++) {
            old.put(i, new byte[1]);
        }
        for (int i = 0x117; i <= 0x11B; i++) {
            // Keys 0x117–0x11B each get a 40-byte zero buffer; every other key in this group is 1
            // byte, except 268 and 324, which are 2 bytes.
            old.put(i, new byte[40]);
        }
        for (int i = 0x11C; i <= 0x143; i++) {
            old.put(i, new byte[1]);
        }
        old.put(324, new byte[2]);
        for (int i = 0x145; i <= 0x149; i++) {
            old.put(i, new byte[1]);
        }
    }


    /**
     * Clearing instance after stopping the scheduler lets a later getInstance create a fresh
     * object with its own scheduler instead of returning this one.
     */
    @Override
    public void release() {
        super.release();
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        instance = null;
    }

    @Override
    public CommandEntry getResponse(int id, int length) {
        return null;
    }

    /**
     * Matches the first key, 0x1000, of the fillGroup0 range.
     */
    @Override
    public Integer getPrimaryId() {
        return 0x1000;
    }

    @Override
    public void fillGroup0(int deviceId, HashMap<Integer, byte[]> old) {
        for (int i = 0x1000; i <= 0x101C; i++) {
            old.put(i, new byte[1]);
        }
        // Key 4125 (0x101D) falls in the gap between the two 1-byte ranges. Its default holds only
        // mode 1 at offset 4, which is the same result sendModeFlags produces after a disconnect.
        byte[] array = new byte[160];
        System.arraycopy(ByteUtils.intToBytes(1), 0, array, 4, 4);
        old.put(4125, array);
        for (int i = 0x101E; i <= 0x1026; i++) {
            old.put(i, new byte[1]);
        }

    }

    @Override
    public void sendData(int index, int id, int length, byte[] data) {
        // Only port index 0 is handled; each frame on it first marks device 18432 as connected.
        // Frames on any other index are dropped.
        if (index == 0) {
            updateConnectState(index, 18432, true);
        } else {
            return;
        }
        HashMap<Integer, byte[]> temp;
        HashMap<Integer, byte[]> old;

        // Every case except 1141 returns early when device 18432 has no table yet. Unlisted length
        // codes are ignored after the connect update.
        switch (length) {
            case 1137:

                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                // Two 16-bit fields from bytes 2–3 and 4–5 go to keys 4360 and 4361, passing
                // through ByteUtils short conversion.
                byte[] value = new byte[]{data[2], data[3]};
                short sec = ByteUtils.bytesToShort(value);
                swapValue(old, temp, 4360, ByteUtils.shortToBytes(sec));
                value = new byte[]{data[4], data[5]};
                sec = ByteUtils.bytesToShort(value);
                swapValue(old, temp, 4361, ByteUtils.shortToBytes(sec));
                sendChanges(temp, 18432);
                break;
            case 1145:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;

                // The first three bytes are widened to 2-byte values with a zero high byte to fit
                // the 2-byte slots of keys 0–2.
                swapValue(old, temp, 0, new byte[]{(byte) 0x00, data[0]});
                swapValue(old, temp, 1, new byte[]{(byte) 0x00, data[1]});
                swapValue(old, temp, 2, new byte[]{(byte) 0x00, data[2]});
                swapValue(old, temp, 4379, new byte[]{(byte) data[3]});
                swapValue(old, temp, 4378, new byte[]{(byte) data[4]});

                swapValue(old, temp, 4357, new byte[]{(byte) 0x00, (byte) data[5]});
                swapValue(old, temp, 4375, new byte[]{(byte) 0x00, (byte) data[6]});
                sendChanges(temp, 18432);
                break;
            case 1136:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                // Every 1136 frame sets key 4096 to 1. The frame's bits are then split into small
                // fields.
                swapValue(old, temp, 4096, new byte[]{(byte) 0x01});
                // Example: data[0] = 0xB4 (1011 0100) gives 4106=0, 4107=1, 4108=3 and 4097=2. The
                // masks discard the sign extension that >> adds to negative bytes.
                swapValue(old, temp, 4106, new byte[]{(byte) (data[0] & 0x03)});
                swapValue(old, temp, 4107, new byte[]{(byte) ((data[0] >> 2) & 0x03)});
                swapValue(old, temp, 4108, new byte[]{(byte) ((data[0] >> 4) & 0x03)});
                swapValue(old, temp, 4097, new byte[]{(byte) ((data[0] >> 6) & 0x03)});

                swapValue(old, temp, 4098, new byte[]{(byte) (data[1] & 0x03)});
                swapValue(old, temp, 4099, new byte[]{(byte) ((data[1] >> 2) & 0x03)});
                swapValue(old, temp, 4100, new byte[]{(byte) ((data[1] >> 4) & 0x03)});

                // flag3Active comes from bit 0 of data[5] and flag2Active from bit 1 of data[6].
                flag3Active = (data[5] & 0x01) == 0x01;
                flag2Active = (data[6] >> 1 & 0x01) == 0x01;
                // 0x4800 is 18432, so the mode entry is sent in its own sendChanges call before
                // this frame's other changes.
                sendModeFlags(0x4800);


                // Bits 1 and 7 of data[5] go to 4101 and 4102. Bits 3–4 of data[6] go to 4354 and
                // bits 5–7 go to 4355.
                swapValue(old, temp, 4101, new byte[]{(byte) ((data[5] >> 1) & 0x01)});
                swapValue(old, temp, 4102, new byte[]{(byte) ((data[5] >> 7)& 0x01)});

                swapValue(old, temp, 4354, new byte[]{(byte) ((data[6] >> 3)& 0x03)});
                swapValue(old, temp, 4355, new byte[]{(byte) ((data[6] >> 5)& 0x07)});
                sendChanges(temp, 18432);
                break;
            case 1138:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                swapValue(old, temp, 4103, new byte[]{(data[0])});
                swapValue(old, temp, 4104, new byte[]{(data[1])});
                swapValue(old, temp, 4105, new byte[]{(data[2])});
                // Builds a label from fixed text plus data[4] and data[5] in hex. data[3] is not
                // used.
                String version = "Kappa5050" + " " + "01" + "." + ByteUtils.byteToHexUpper(data[4]) + "." + "00" + ByteUtils.byteToHexUpper(data[5]);
                // The label is copied into a zero-filled 30-byte buffer, so the encoded text must
                // be at most 30 bytes or arraycopy throws.
                byte[] bytes = new byte[30];
                byte[] vs = version.getBytes();
                System.arraycopy(vs, 0, bytes, 0, vs.length);

                DeviceNode node = new DeviceNode();
                node.setLabel(bytes);
                // The address is the two bytes of shortToBytes(72) followed by a zero byte.
                byte[] address = new byte[3];
                address[0] = ByteUtils.shortToBytes(72)[0];
                address[1] = ByteUtils.shortToBytes(72)[1];
                address[2] = 0x00;
                node.setAddress(address);
                // The node is registered under 18432 only when the registry exists. The change map
                // holds only the three byte fields above.
                if (ItemRegistry.getInstance() != null) {
                    ItemRegistry.getInstance().nodeMap.put(18432, node);
                }
                sendChanges(temp, 18432);
                break;
            case 1140:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                // Bytes 0–1 go to 4359 as a 16-bit value, and bit 7 of data[6] goes to 4352; the
                // mask keeps only that bit after sign extension.
                value = new byte[]{data[0], data[1]};
                sec = ByteUtils.bytesToShort(value);
                swapValue(old, temp, 4359, ByteUtils.shortToBytes(sec));
                swapValue(old, temp, 4352, new byte[]{(byte) ((data[6] >> 7)& 0x01)});
                sendChanges(temp, 18432);
                break;
            case 1141:
                // 高4位为分片类型
                int main = (data[0] >> 4) & 0x0F;
                // Fragment types other than 0, 1, 2 and 4 are ignored.
                switch (main) {
                    case 0x0:
                        // Bytes 2–3 hold the length; only values above 4 cache the fragment.
                        sec = ByteUtils.bytesToShort(new byte[]{data[2], data[3]});
                        if (sec > 4) {
                            partialData = copyPayload(sec, data);
                        } else {
                            int logCount = LogUtil.logCount;
                        }
                        break;
                    case 0x1:
                        // 合并缓存+当前分片
                        byte[] merge = mergeBytes(partialData, data);
                        // A null merge result leaves the table and the pending timeout unchanged.
                        if (merge != null) {
                            int readyToSend = LogUtil.logCount;
                            temp = new HashMap<>();
                            old = dataTable.get(18432);
                            if (old == null)
                                return;
                            // A complete payload answers the status request, so the pending
                            // timeout is removed before the table is updated.
                            if (handler.hasMessages(2)) {
                                handler.removeMessages(2);
                            }
                            // The merged payload must hold at least 16 bytes: eight 2-byte values
                            // go to keys 3–7 and 4383–4385, in that order.
                            swapValue(old, temp, 3, new byte[]{merge[0], merge[1]});
                            swapValue(old, temp, 4, new byte[]{merge[2], merge[3]});
                            swapValue(old, temp, 5, new byte[]{merge[4], merge[5]});
                            swapValue(old, temp, 6, new byte[]{merge[6], merge[7]});
                            swapValue(old, temp, 7, new byte[]{merge[8], merge[9]});
                            swapValue(old, temp, 4383, new byte[]{merge[10], merge[11]});
                            swapValue(old, temp, 4384, new byte[]{merge[12], merge[13]});
                            swapValue(old, temp, 4385, new byte[]{merge[14], merge[15]});
                            sendChanges(temp, 18432);
                        }
                        break;
                    case 0x2:
                    case 0x4:
                        // Types 2 and 4 cancel the timeout, reset the retry count and issue a new
                        // status request, which arms a new timeout.
                        if (handler.hasMessages(2)) {
                            handler.removeMessages(2);
                        }
                        retryCount = 0;
                        requestStatus();
                        // The sequence passed to completeRequest is read from bytes 0–1, so it
                        // includes the fragment-type nibble.
                        short seq = ByteUtils.bytesToShort(new byte[]{data[0], data[1]});
                        // data[4] is a signed byte: values 0x02–0x7F report {0x01, data[4]}, while
                        // 0x00, 0x01 and 0x80–0xFF report {0x00, 0x00}.
                        if (data[4] > 0x01) {
                            completeRequest(seq, new byte[]{0x01, data[4]});
                        } else {
                            completeRequest(seq, new byte[]{0x00, 0x00});
                        }
                        break;
                }

                break;
            case 1143:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                // Unlike most cases, this value is read with byte 1 first. Only 0x0000, 0x0C3A and
                // 0x0D02 map to 0, 1 and 2; any other value leaves 4370 unchanged.
                sec = ByteUtils.bytesToShort(new byte[]{data[1], data[0]});
                if (sec == 0x0000) {
                    swapValue(old, temp, 4370, new byte[]{(byte) 0x00});
                } else if (sec == 0x0c3a) {
                    swapValue(old, temp, 4370, new byte[]{(byte) 0x01});
                } else if (sec == 0x0d02) {
                    swapValue(old, temp, 4370, new byte[]{(byte) 0x02});
                }
                // Raw bytes 2 and 3 are stored as they are, then combined into 4113 and 4114
                // below.
                byte charging = data[2];
                swapValue(old, temp, 4371, new byte[]{charging});
                byte ready = data[3];
                swapValue(old, temp, 4372, new byte[]{ready});
                // Pairs (charging, ready) map to (4113, 4114): (1, any) gives (1, 0), (2, 0) gives
                // (0, 1), (2, 1) gives (0, 2), (3, 0) gives (1, 1) and (3, 1) gives (1, 2). Other
                // pairs leave both keys unchanged.
                if (charging == 0x01) {
                    swapValue(old, temp, 4113, new byte[]{(byte) 0x01});
                    swapValue(old, temp, 4114, new byte[]{(byte) 0x00});
                } else if (charging == 0x02 && ready == 0x00) {
                    swapValue(old, temp, 4113, new byte[]{(byte) 0x00});
                    swapValue(old, temp, 4114, new byte[]{(byte) 0x01});
                } else if (charging == 0x02 && ready == 0x01) {
                    swapValue(old, temp, 4113, new byte[]{(byte) 0x00});
                    swapValue(old, temp, 4114, new byte[]{(byte) 0x02});
                } else if (charging == 0x03 && ready == 0x00) {
                    swapValue(old, temp, 4113, new byte[]{(byte) 0x01});
                    swapValue(old, temp, 4114, new byte[]{(byte) 0x01});
                } else if (charging == 0x03 && ready == 0x01) {
                    swapValue(old, temp, 4113, new byte[]{(byte) 0x01});
                    swapValue(old, temp, 4114, new byte[]{(byte) 0x02});
                }
                // Bit 3 of data[4] goes to 4112, and bit 0 of data[5] goes to 4111.
                swapValue(old, temp, 4112, new byte[]{(byte) ((data[4] >> 3) & 0x01)});
                swapValue(old, temp, 4111, new byte[]{(byte) (data[5] & 0x01)});
                sendChanges(temp, 18432);
                break;
            case 1144:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                // Read with byte 1 first. The high 4 bits give a type and the low 12 bits give a
                // value; a zero value stores type 2 in 4369 and leaves 4368 unchanged.
                sec = ByteUtils.bytesToShort(new byte[]{data[1], data[0]});
                swapValue(old, temp, 4373, new byte[]{data[2]});
                int right = sec & 0x0FFF;
                if (right == 0) {
                    swapValue(old, temp, 4369, new byte[]{0x02});
                } else {
                    // 高4位为类型，低12位为数值
                    int right1 = (sec >> 12) & 0x0F;
                    // Types other than 0 and 1 are stored in 4369 but leave right2 at 0.
                    swapValue(old, temp, 4369, new byte[]{(byte) right1});
                    byte right2 = 0x00;
                    switch (right1) {
                        case 0x00:
                            // Integer division truncates. Type 0 with a value of 2830 gives (50 /
                            // 10) + 5 = 10. Type 1 with 2960 gives (50 / 10) + 18 = 23. A value of
                            // 2700 under type 0 gives -8 + 5 = -3, stored as 0xFD.
                            right2 = (byte) (((right - 2780) / 10) + 5);
                            break;
                        case 0x1:
                            right2 = (byte) (((right - 2910) / 10) + 18);
                            break;
                    }
                    swapValue(old, temp, 4368, new byte[]{0x00, right2});
                }
                // Bytes 3–6 are stored raw in 4126–4129. Bits 0 and 1 of data[7] go to 4130 and
                // 4134.
                swapValue(old, temp, 4126, new byte[]{data[3]});
                swapValue(old, temp, 4127, new byte[]{data[4]});
                swapValue(old, temp, 4128, new byte[]{data[5]});
                swapValue(old, temp, 4129, new byte[]{data[6]});
                swapValue(old, temp, 4130, new byte[]{(byte) (data[7] & 0x01)});
                swapValue(old, temp, 4134, new byte[]{(byte) ((data[7] >> 1) & 0x01)});
                sendChanges(temp, 18432);
                break;
            case 1146:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                swapValue(old, temp, 4380, new byte[]{data[0]});
                swapValue(old, temp, 4381, new byte[]{data[1]});
                swapValue(old, temp, 4382, new byte[]{data[2]});
                // Example: data[3] = 0xC5 gives 4115 = 5 (low 6 bits), 4116 = 1 (bit 6) and 4117 =
                // 1 (bit 7).
                swapValue(old, temp, 4115, new byte[]{(byte) ((data[3] & 0x3F) )});
                swapValue(old, temp, 4116, new byte[]{(byte) ((data[3] >> 6) & 0x01)});
                swapValue(old, temp, 4117, new byte[]{(byte) ((data[3] >> 7) & 0x01)});

                // data[4] splits into a 6-bit field (4118) and a 2-bit field (4119).
                swapValue(old, temp, 4118, new byte[]{(byte) (data[4] & 0x3F)});
                swapValue(old, temp, 4119, new byte[]{(byte) ((data[4] >> 6) & 0x03)});

                // Fields of data[5]: bit 0 goes to 4120, bit 1 to 4124, bits 3–4 to 4121 and bit 6
                // to 4122. Bits 2, 5 and 7 are not used.
                swapValue(old, temp, 4120, new byte[]{(byte) (data[5] & 0x01)});

                swapValue(old, temp, 4124, new byte[]{(byte) ((data[5] >> 1) & 0x01)});

                swapValue(old, temp, 4121, new byte[]{(byte) ((data[5] >> 3) & 0x03)});

                swapValue(old, temp, 4122, new byte[]{(byte) ((data[5] >> 6) & 0x01)});
                swapValue(old, temp, 4123, new byte[]{(byte) (data[6] & 0x01)});
                sendChanges(temp, 18432);
                break;
            case 1147:
                temp = new HashMap<>();
                old = dataTable.get(18432);
                if (old == null)
                    return;
                // Three raw bytes go to 4131–4133 with no decoding.
                swapValue(old, temp, 4131, new byte[]{data[0]});
                swapValue(old, temp, 4132, new byte[]{data[1]});
                swapValue(old, temp, 4133, new byte[]{data[2]});
                sendChanges(temp, 18432);
                break;
        }
    }

    /**
     * Connecting drops mode 1 and keeps modes 2 and 3 as they are. Disconnecting clears all flags,
     * which leaves only mode 1, and removes the device's registry node. Both paths rebuild entry
     * 4125 for the given device.
     */
    @Override
    public void onConnectChanged(int type, int deviceId, boolean isConnected) {
        if (isConnected) {
            flag1Inactive = true;
        } else {
            flag1Inactive = false;
            flag2Active = false;
            flag3Active = false;
            if (ItemRegistry.getInstance() != null) {
                ItemRegistry.getInstance().nodeMap.remove(deviceId);
            }
        }
        sendModeFlags(deviceId);
    }

    /**
     * Returns null for any id not yet registered by getIdMap.
     */
    @Override
    public Integer getFlag(int id) {
        return flagTable.get(id);
    }

    /**
     * Routes every length code that sendData handles to device 18432. The shared flagTable is
     * filled again on each call, which has no effect when the entries already exist.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        flagTable.put(1136, 18432);
        flagTable.put(1137, 18432);
        flagTable.put(1138, 18432);
        flagTable.put(1140, 18432);
        flagTable.put(1143, 18432);
        flagTable.put(1144, 18432);
        flagTable.put(1145, 18432);
        flagTable.put(1146, 18432);
        flagTable.put(1147, 18432);
        flagTable.put(1141, 18432);
        return flagTable;
    }

    /**
     * Returns a new list on each call, like getByteList.
     */
    @Override
    public List<Byte> getHeader() {
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x05);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x04);
        byteList.add((byte) 0x70);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x04);
        byteList.add((byte) 0x74);
        byteList.add((byte) 0x04);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x04);
        byteList.add((byte) 0x77);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x04);
        byteList.add((byte) 0x7A);
        return byteList;
    }
}
