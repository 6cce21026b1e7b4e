/*
 * Connects one device, reached over either a framed serial link or a CAN port, to a key-value
 * cache stored under id 18944 in dataTable. Outgoing writes enter buildPacket, which maps them
 * through the per-device versionTable built by cacheGroup4. They are then either wrapped in
 * 0x7e-headed frames for the serial path or forwarded to CAN. Incoming frames land in sendData,
 * which decodes fields into cache keys, collects the updates in a fresh map through swapValue and
 * passes that map to sendChanges. A query/reply cycle ties sendQueryCommand, the delayed handler
 * message 1 and the reply branch of sendData together through retryCount, and connection events
 * restart that cycle.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import com.mibebex.mid.service.MainService;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import command.CommandEntry;
import command.ItemRegistry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * getInstance hands out a single shared instance, and release drops it so the next call builds a
 * fresh one.
 */
public class BandSettingsProtocol extends BaseDevice {
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built instance to another thread.
     */
    public static volatile BandSettingsProtocol INSTANCE;
    /**
     * Counts query attempts: it is reset to 0 before a fresh query, bumped by each handler message
     * 1, and forced to 3 when the reply arrives. Trace: 0 sends, 1 resends, 2 resends, 3 stops, so
     * at most three query frames go out per cycle.
     */
    public int retryCount = 0;
    /**
     * Holds bytes 6-7 of the last query reply, also written to key 0x0000; it is compared with the
     * cache to decide key 0x1001.
     */
    public byte[] lastValueFirst = new byte[2];
    /**
     * Holds reply bytes 8-11 read as an int, times 0.001 and truncated to a short, also written to
     * key 0x0001; for example, 30000 gives 30.
     */
    public byte[] lastValueSecond = new byte[2];
    /**
     * Holds the 32-bit word from bytes 90-93 of the status frame; its bits 0, 5 and 6 choose the
     * entries of the 0x1002 block, and disconnect resets it to 0.
     */
    public int settingsBits = 0;

    public BandSettingsProtocol(Context context) {
        super(context);
    }
    /**
     * Only the call that creates the instance uses context; once INSTANCE is set, the argument is
     * ignored.
     */
    public static BandSettingsProtocol getInstance(Context context){
        if (INSTANCE == null) {
            synchronized (BandSettingsProtocol.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BandSettingsProtocol(context);
                }
            }
        }
        return INSTANCE;
    }
    /**
     * Sends the fixed query frame and queues handler message 1 for 1000 ms later;
     * handleOtherMessage resends on that message until retryCount reaches 3, and the reply branch
     * of sendData cancels it.
     */
    public final void sendQueryCommand() {
        byte[] data = new byte[]{0x7e, (byte) 0xff, (byte) 0xc1, 0x03, 0x03, 0x0c, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00};
        // Any edit to the frame bytes must happen before this call, since the checksum is derived
        // from the array as it stands here.
        appendChecksum(data);
        sendRaw(18944, 1, data, 300);
        handler.sendEmptyMessageDelayed(1, 1000);
    }
    /**
     * Completes the pending request whose id is read from bytes 6 and 7 of the received frame,
     * passing the bytes of short 0 as its result.
     */
    public final void sendAck(byte[] receivedPacket) {
        byte[] responseData = ByteUtils.shortToBytes((short) 0x0000);
        completeRequest(ByteUtils.bytesToShort(new byte[]{receivedPacket[6], receivedPacket[7]}), responseData);
    }

    @Override
    public Integer getFlag(int cmdId) {
        return flagTable.get(cmdId);
    }

    /**
     * 1107 is 0x0453, the frame id sendData decodes on addr 0, and 18944 is the id this device's
     * cache lives under in dataTable; the shared flagTable is written on every call and returned
     * as is.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        flagTable.put(1107, 18944);
        return flagTable;
    }

    @Override
    public List<Byte> buildCommand(int deviceId) {
        List<Byte> commands = new ArrayList<>();
        commands.add((byte) 0xc1);
        return commands;
    }
    /**
     * Ignores deviceId and returns the same checksummed frame every time; only data is set on the
     * entry.
     */
    @Override
    public CommandEntry getPendingCommand(int deviceId) {
        byte[] ccc = new byte[]{(byte) 0xc1, (byte) 0xff, (byte) 0x00, (byte) 0x03, 0x00, 0x02, 0x00, 0x01, 0x00, 0x00};
        appendChecksum(ccc);
        CommandEntry entry = new CommandEntry();
        entry.data = ccc;
        return entry;
    }
    /**
     * Also ignores deviceId and index and returns a fixed checksummed frame.
     */
    @Override
    public CommandEntry getResponse(int deviceId, int index) {
        byte[] ccc = new byte[]{0x7e, (byte) 0xff, (byte) 0xc1, 0x03, 0x00, 0x08, 0x00, 0x00};
        appendChecksum(ccc);
        CommandEntry entry = new CommandEntry();
        entry.data = ccc;
        return entry;
    }
    @Override
    public byte[] parseResponse(DataFrame data) {
        return ByteUtils.shortToBytes((short) 0x0003);
    }

    /**
     * Message 1 is the retry timer queued by sendQueryCommand; each firing counts one attempt, and
     * the query is resent only while retryCount is still below 3.
     */
    @Override
    public void handleOtherMessage(Message message) {
        switch (message.what) {
            case 1:
                retryCount++;
                if (retryCount < 3) {
                    sendQueryCommand();
                }
                break;
        }
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort port2, DataFrame data, Frame frame) {
        int deviceIndex = data.getId();
        int cmd1 = data.getLength();
        byte[] value = data.getPayload();

        // For this lookup, cacheGroup4 must already have run for data.getId(), and
        // data.getLength() must be one of its keys; otherwise a null is unboxed and the call
        // throws. getLength serves as the command key here.
        int frameId = versionTable.get(deviceIndex).get(cmd1);
        // For any port that is neither CAN type, a serial frame is built whose last two bytes are
        // bytes 2 and 3 of intToBytes(frameId); it is sent with sendWithTimeout, and null is
        // returned so that no error code reaches the caller.
        if (!(port instanceof SocketCanPort) && !(port instanceof CanPort)) {
            byte[] frameData;
            if (data.isEncrypted()) {
                // Encrypted writes carry 0x80 at position 4 instead of 0x03, the same marker that
                // sendData's acknowledge-only branch matches in replies.
                frameData = new byte[]{0x7e, (byte) 0xff, (byte) 0xc1, 0x06, (byte) 0x80, 0x0c, ByteUtils.intToBytes(frameId)[2], ByteUtils.intToBytes(frameId)[3]};
            } else {
                if (cmd1 == 0x01) {
                    // the value is scaled by 1000 and sent as two 16-bit halves
                    if (value.length == 2) {
                        // For example, a payload holding 5 gives targetSleep 5000. Bytes 0-1 of
                        // intToBytes(5000) go out with sub-id 0x0001 and bytes 2-3 with sub-id
                        // 0x0002. A payload that is not two bytes long sends neither half.
                        int targetSleep = ByteUtils.bytesToShort(new byte[]{value[0], value[1]}) * 1000;
                        byte targetSleepOne = ByteUtils.intToBytes(targetSleep)[0];
                        byte targetSleepTwo = ByteUtils.intToBytes(targetSleep)[1];
                        byte[] frameDataOne = new byte[]{0x7e, (byte) 0xff, (byte) 0xc1, 0x06, 0x03, 0x0c, 0x00, 0x01};
                        // The caller's DataFrame payload is overwritten before each send, so
                        // afterwards it holds the second half.
                        data.setPayload(new byte[]{targetSleepOne, targetSleepTwo});
                        sendWithTimeout(port, port2, frameDataOne, frameId, data, frame);

                        byte wakeTargetOne = ByteUtils.intToBytes(targetSleep)[2];
                        byte wakeTargetTwo = ByteUtils.intToBytes(targetSleep)[3];
                        byte[] frameDataTwo = new byte[]{0x7e, (byte) 0xff, (byte) 0xc1, 0x06, 0x03, 0x0c, 0x00, 0x02};
                        data.setPayload(new byte[]{wakeTargetOne, wakeTargetTwo});
                        sendWithTimeout(port, port2, frameDataTwo, frameId, data, frame);
                    }
                    // Both halves have already been sent, so frameData stays null for the shared
                    // send below.
                    frameData = null;
                } else if (cmd1 == 0x02) {
                    frameData = null;
                } else {
                    frameData = new byte[]{0x7e, (byte) 0xff, (byte) 0xc1, 0x06, 0x03, 0x0c, ByteUtils.intToBytes(frameId)[2], ByteUtils.intToBytes(frameId)[3]};
                }
            }
            sendWithTimeout(port, port2, frameData, frameId, data, frame);
            return null;
        }
        // On CAN, frame ids 0x4000 and 0x4001 arise only for devices found in MainService's device
        // id map (see cacheGroup4). These ids need exactly two payload bytes, of which only the
        // second is forwarded; any other length returns short 0x0004 and nothing is sent.
        if (frameId == 0x4000 || frameId == 0x4001) {
            if (value.length != 2) {
                return ByteUtils.shortToBytes((short) 0x0004);
            } else {
                data.setPayload(new byte[]{value[1]});
            }
        }
        forwardCommand(port, port2, frameId, data, frame);
        return null;
    }


    @Override
    public boolean checkState(int deviceId) {
        return false;
    }
    /**
     * 0x1000 and 0x1001 are one-byte flags that the query reply sets. 0x1002 is a 160-byte block,
     * room for ten of the 16-byte entries that sendData builds, seeded here with one entry. 0x1003
     * starts at 1.
     */
    @Override
    public void fillGroup0(int deviceId, HashMap<Integer, byte[]> cache) {
        for (int i = 0x1000; i <= 0x1001; i++) {
            byte[] cell = new byte[1];
            cache.put(i, cell);
        }
        byte[] time = ByteUtils.intToBytes(0x00000fa1);
        byte[] centData = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x4a, (byte) 0x00, time[0], time[1], time[2], time[3], (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        byte[] cent = new byte[160];
        System.arraycopy(centData, 0, cent, 0, centData.length);
        cache.put(0x1002, cent);
        byte[] centState = new byte[]{0x01};
        cache.put(0x1003, centState);
    }

    /**
     * 0x1100-0x1104 get two bytes each for fields of the status frame. 0x1105 gets four bytes for
     * the last settings word; it starts at zero, so the first nonzero word triggers a rebuild of
     * the 0x1002 block.
     */
    @Override
    public void fillGroup1(int deviceId, HashMap<Integer, byte[]> cache) {
        for (int i = 0x1100; i <= 0x1104; i++) {
            byte[] cell = new byte[2];
            cache.put(i, cell);
        }
        byte[] wakeTarget = new byte[4];
        cache.put(0x1105, wakeTarget);
    }

    @Override
    public void fillGroup2(int deviceId, HashMap<Integer, byte[]> cache) {
        byte[] sleepTarget = new byte[2];
        cache.put(0x0000, sleepTarget);
        byte[] wakeTarget = new byte[2];
        cache.put(0x0001, wakeTarget);
        byte[] awakenResult = new byte[1];
        cache.put(0x0002, awakenResult);
        byte[] autoSleepTime = new byte[2];
        cache.put(0x0003, autoSleepTime);
    }

    @Override
    public void fillGroup3(int deviceId, HashMap<Integer, byte[]> cache) {

    }


    /**
     * Maps the command keys that buildPacket receives to frame ids for this device; this must run
     * before buildPacket sees the device, or its lookup throws.
     */
    @Override
    public void cacheGroup4(int deviceId) {
        HashMap<Integer, Integer> centMap = new HashMap<>();
        centMap.put(0x0000, 0x0000);
        centMap.put(0x0001, 0x0002);
        centMap.put(0x0002, 0x0002);
        centMap.put(0x0003, 0x0057);
        // Devices present in MainService's device id map send 0x2000 and 0x2001 to 0x4000 and
        // 0x4001, the ids whose payload buildPacket trims on CAN.
        boolean isX6 = MainService.getInstance().getDeviceIdMap().containsKey(deviceId);
        if (isX6) {
            centMap.put(0x2000, 0x4000);
            centMap.put(0x2001, 0x4001);
        } else {
            centMap.put(0x2000, 0x0002);
            centMap.put(0x2001, 0x0004);
        }
        versionTable.put(deviceId, centMap);
    }
    /**
     * Marks 18944 connected before decoding any frame. addr 0 carries CAN frame ids, and every
     * other addr carries 0x7e frames whose bytes 1 and 2 arrive as 0xc1, 0xff, the reverse of the
     * frames this class sends.
     */
    @Override
    public void sendData(int addr, int deviceIndex, int frameId, byte[] value) {
        updateConnectState(addr, 18944, true);
        switch (addr) {
            case 0:
                // Bit 4 of byte 5 goes to key 0x1003; for example, 0x10 gives 1. The frame needs
                // at least six bytes.
                if (frameId == 0x0453) {
                    byte isCharge = (byte) ((value[5] >> 4) & 0x01);
                    HashMap<Integer, byte[]> lteeHashMap = new HashMap<>();
                    HashMap<Integer, byte[]> Ltee2HashMap = dataTable.get(18944);
                    // Before the cache for 18944 exists, frames are dropped without any change.
                    if (Ltee2HashMap == null) {
                        return;
                    }
                    swapValue(Ltee2HashMap, lteeHashMap, 0x1003, new byte[]{isCharge});
                    sendChanges(lteeHashMap, 18944);
                }
                break;
            default:
                if (value[0] == 0x7e && value[1] == (byte) 0xc1 && value[2] == (byte) 0xff && value[3] == 0x06 && value[4] == (byte) 0x80) {
                    sendAck(value);
                    return;
                } else if (value[0] == 0x7e && value[1] == (byte) 0xc1 && value[2] == (byte) 0xff && value[3] == 0x06 && value[4] == (byte) 0x03) {
                    // Sub-id 0x0001 is the first half of a two-part write, and its reply is
                    // ignored. Replies to any other sub-id are acknowledged and restart the query
                    // with a fresh retry count.
                    if (value[6] == 0x00 && value[7] == 0x01) {
                        return;
                    }

                    sendAck(value);
                    retryCount = 0;
                    sendQueryCommand();
                    return;
                } else if (value[0] == 0x7e && value[1] == (byte) 0xc1 && value[2] == (byte) 0xff && value[3] == 0x03 && value[4] == 0x00) {
                    // This branch reads up to index 97, so shorter frames are dropped.
                    if (value.length < 98) {
                        return;
                    }
                    HashMap<Integer, byte[]> Ltee1HashMap = new HashMap<>();
                    HashMap<Integer, byte[]> Ltee2HashMap = dataTable.get(18944);
                    if (Ltee2HashMap == null) {
                        return;
                    }
                    byte[] ab1 = new byte[2];
                    ab1[0] = value[6];
                    ab1[1] = value[7];
                    // For example, raw 725 times 0.1 is 72.5, which the short cast truncates to
                    // 72.
                    short heartRate = (short) (ByteUtils.bytesToShort(ab1) * 0.1);
                    ab1 = new byte[4];
                    ab1[0] = value[24];
                    ab1[1] = value[25];
                    ab1[2] = value[26];
                    ab1[3] = value[27];
                    int unit = ByteUtils.bytesToInt(ab1);
                    ab1[0] = value[28];
                    ab1[1] = value[29];
                    ab1[2] = value[30];
                    ab1[3] = value[31];
                    int dist = ByteUtils.bytesToInt(ab1);
                    //换算单位
                    unit = (short) (unit * 0.01);
                    dist = (short) (dist / 60);
                    swapValue(Ltee2HashMap, Ltee1HashMap, 0x1102, ByteUtils.shortToBytes(heartRate));
                    swapValue(Ltee2HashMap, Ltee1HashMap, 0x1100, new byte[]{value[10], value[11]});
                    swapValue(Ltee2HashMap, Ltee1HashMap, 0x1101, new byte[]{value[14], value[15]});
                    swapValue(Ltee2HashMap, Ltee1HashMap, 0x1104, ByteUtils.shortToBytes((short) unit));
                    swapValue(Ltee2HashMap, Ltee1HashMap, 0x1103, ByteUtils.shortToBytes((short) dist));

                    ab1[0] = value[90];
                    ab1[1] = value[91];
                    ab1[2] = value[92];
                    ab1[3] = value[93];
                    settingsBits = ByteUtils.bytesToInt(ab1);
                    // The 0x1005 value holds the last settings word; the 0x1002 block is rebuilt
                    // only when the new word differs from it.
                    int old = ByteUtils.bytesToInt(Ltee2HashMap.get(0x1105));
                    if (settingsBits != old){
                        List<byte[]> alarms = new ArrayList<>();
                        byte[] centData = new byte[160];
                        // For example, settingsBits 0x61 sets bits 0, 5 and 6, giving three
                        // entries at offsets 0, 16 and 32, with the rest of the 160 bytes left
                        // zero.
                        int v1 = settingsBits >> 5 & 0x01;
                        int v2 = settingsBits >> 6 & 0x01;
                        if ((settingsBits & 0x01) == 0x01) {
                            byte[] time = ByteUtils.intToBytes(0x00000fa2);
                            byte[] alarm = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x4a, (byte) 0x00, time[0], time[1], time[2], time[3], (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                            alarms.add(alarm);
                        }
                        if (v1 == 1) {
                            byte[] time = ByteUtils.intToBytes(0x000022c7);
                            byte[] alarm = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x4a, (byte) 0x00, time[0], time[1], time[2], time[3], (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                            alarms.add(alarm);
                        }
                        if (v2 == 1) {
                            byte[] time = ByteUtils.intToBytes(0x000022c6);
                            byte[] alarm = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x4a, (byte) 0x00, time[0], time[1], time[2], time[3], (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                            alarms.add(alarm);
                        }

                        for (int index = 0; index < alarms.size(); index ++) {
                            // Entries are packed back to back in the order bit 0, bit 5, bit 6, so
                            // an entry's offset depends on which of the earlier bits are set.
                            System.arraycopy(alarms.get(index), 0, centData, index * 16, alarms.get(index).length);
                        }
                        // 4098 is 0x1002, the block seeded in fillGroup0; it is written with
                        // setData directly rather than through the change map.
                        setData(18944, 4098, centData);
                        byte[] centSettings = new byte[]{value[90], value[91], value[92], value[93]};
                        swapValue(Ltee2HashMap, Ltee1HashMap, 0x1105, centSettings);
                    }

                    // Bit 5 of byte 97 goes to 0x1003, the same key that the addr 0 branch writes
                    // from bit 4 of byte 5.
                    swapValue(Ltee2HashMap, Ltee1HashMap, 0x1003, new byte[]{(byte) (value[97] >> 5 & 0x01)});
                    sendChanges(Ltee1HashMap, 18944);
                } else if (value[0] == 0x7e && value[1] == (byte) 0xc1 && value[2] == (byte) 0xff && value[3] == 0x03 && value[4] == 0x03 && value[5] == 0x0e) {
                    retryCount = 3;
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    HashMap<Integer, byte[]> lteeHashMap = new HashMap<>();
                    HashMap<Integer, byte[]> Ltee2HashMap = dataTable.get(18944);
                    if (Ltee2HashMap == null) {
                        return;
                    }
                    // Bytes 6 to 11 are read, so the frame must hold at least 12 bytes.
                    if ((value[5] & 0xff) >= 14) {
                        lastValueFirst = new byte[]{value[6], value[7]};
                        swapValue(Ltee2HashMap, lteeHashMap, 0x0000, new byte[]{value[6], value[7]});
                        lastValueSecond = ByteUtils.shortToBytes((short) (ByteUtils.bytesToInt(new byte[]{value[8], value[9], value[10], value[11]}) * 0.001));
                        swapValue(Ltee2HashMap, lteeHashMap, 0x0001, ByteUtils.shortToBytes((short) (ByteUtils.bytesToInt(new byte[]{value[8], value[9], value[10], value[11]}) * 0.001)));
                    }
                    byte[] oldValueFirst = Ltee2HashMap.get(0x0000);
                    byte[] oldValueSecond = Ltee2HashMap.get(0x0001);
                    // When both stored values match the cache for 0x0000 and 0x0001, key 0x1001
                    // becomes 0; otherwise it becomes 1.
                    if (Arrays.equals(lastValueFirst, oldValueFirst) && Arrays.equals(lastValueSecond, oldValueSecond)) {
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1001, new byte[]{0x00});
                    } else {
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1001, new byte[]{0x01});
                    }
                    // Every query reply sets 0x1000 to 1.
                    swapValue(Ltee2HashMap, lteeHashMap, 0x1000, new byte[]{(byte) 0x01});
                    sendChanges(lteeHashMap, 18944);
                }
                break;
        }
    }

    /**
     * A connect with nonzero state restarts the query with a fresh retry count, and every connect
     * clears the 0x1002 block to 160 zero bytes. A disconnect zeroes settingsBits and drops the
     * device's node entry; the caches are refilled through fillCache groups 1, 0 and 2 only when
     * state is nonzero.
     */
    @Override
    public void onConnectChanged(int state, int deviceIndex, boolean connected) {
        if (connected) {
            if (state != 0) {
                retryCount = 0;
                sendQueryCommand();
            }
            byte[] centData = new byte[160];
            setData(18944, 4098, centData);
        } else {
            settingsBits = 0;
            if (ItemRegistry.getInstance() != null) {
                ItemRegistry.getInstance().nodeMap.remove(Integer.valueOf(deviceIndex));
            }
            if (state != 0) {
                fillCache(1, deviceIndex);
                fillCache(0, deviceIndex);
                fillCache(2, deviceIndex);
            }
        }
    }
    @Override
    public Integer getPrimaryId() {
        return Integer.valueOf(0x1000);
    }

    @Override
    public void release() {
        super.release();
        INSTANCE = null;
    }
}
