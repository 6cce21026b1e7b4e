/*
 * Keeps a table of register values for each attached device, filling it from received frames and
 * polling it with a retried read request. Received bytes enter through sendData. Type 0 decodes a
 * short status frame; other types branch on bytes 1, 3 and 4 into a bulk per-device frame, an
 * acknowledgement, a status answer or an 80-register block. Each branch gathers changed keys into
 * a refresh map for sendChanges. requestWithRetry sends a read and queues a delayed handler
 * message; handleOtherMessage resends it until retryCount reaches three, and a block answer
 * removes the queued message. fillGroup0 and fillGroup2 seed default keys, while cacheGroup4
 * records the device id order and the version table that buildPacket reads.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import com.mibebex.mid.service.MainService;
import command.CommandEntry;
import command.ItemRegistry;
import device.base.BaseDevice;
import device.base.BasePort;
import app.protocol.DataFrame;
import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol2.Frame;
import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceDataManager extends BaseDevice {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    public static volatile DeviceDataManager instance;
    /**
     * Device ids in the order cacheGroup4 first saw them, without duplicates; record i of a 0x11
     * bulk frame in sendData is applied to entry i here, so the order matters.
     */
    public List<Integer>   deviceIds;
    /**
     * A single counter shared by all devices. It is reset to 0 before each new request chain and
     * raised by handleOtherMessage on every timeout, so timeouts from different devices add to the
     * same count.
     */
    public int             retryCount;

    public DeviceDataManager(Context context) {
        super(context);
        this.deviceIds = new ArrayList<>();
        this.retryCount = 0;

        this.isReady = true;
    }

    /**
     * The first null check avoids locking once the instance exists, and the second stops two
     * threads that both passed the first check from each creating one. The context is used only on
     * the call that creates the instance; later calls ignore it.
     */
    public static DeviceDataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceDataManager.class) {
                if (instance == null) {
                    instance = new DeviceDataManager(context);
                }
            }
        }

        return instance;
    }

    @Override
    public Integer getPrimaryId() {
        return 0x1000;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Each value packs 50 into the high byte and an index 0..3 into the low byte; for example
        // 0x0670 maps to (50 << 8) | 1 = 12801. Every call puts the same four keys again, so the
        // table never grows.
        flagTable.put(0x062F, (50 << 8) | 0);
        flagTable.put(0x0670, (50 << 8) | 1);
        flagTable.put(0x0674, (50 << 8) | 2);
        flagTable.put(0x0675, (50 << 8) | 3);
        return flagTable;
    }

    @Override
    public Integer getFlag(int id) {
        // Returns null for any id that getIdMap has not put, including every id before getIdMap
        // first runs.
        return flagTable.get(id);
    }

    @Override
    public void onConnectChanged(int connectType, int flag, boolean isConnect) {
        // The connection type chooses which MainService map the flag is looked up in. Any other
        // connectType leaves type null, and then the method does nothing.
        HashMap<Integer, Integer> map = null;
        Integer type = null;

        switch (connectType) {
            case 1:
            case 2:
                map = MainService.getInstance().getDeviceIdCountMap();
                type = map.get(flag);
                break;
            case 3:
            case 4:
                map = MainService.getInstance().getDeviceTimeMap();
                type = map.get(flag);
                break;
            case 0:
                map = MainService.getInstance().getDeviceIdMap();
                type = map.get(flag);
                break;
        }
        // Only acts when the high byte is 50 or 66; for example 12801 >> 8 = 50.
        if (null != type && ((short) (type >> 8) == 50 || (short) (type >> 8) == 66)){
            if (isConnect) {
                // A connection of type 0 does nothing on connect. Other types restart the polling
                // chain with a fresh counter and reset key 0x1001 to 160 zero bytes, the same
                // length fillGroup0 uses.
                if (connectType != 0) {
                    this.retryCount = 0;
                    this.requestWithRetry(flag);
                    this.setData(flag, 0x1001, new byte[160]);
                }
            } else {
                // On disconnect the flag's entry is removed from the registry's node map whenever
                // a registry exists, whatever the connection type. The cache is filled only for
                // nonzero types.
                if (ItemRegistry.getInstance() != null) {
                    ItemRegistry item = ItemRegistry.getInstance();
                    item.nodeMap.remove(Integer.valueOf(flag));
                }
                if (connectType != 0) this.fillCache(0, flag);
            }
        }
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort usb, DataFrame dataLoad, Frame protocolData) {
        // The frame length field serves as the register id here. devId must already have a version
        // table from cacheGroup4 and cmdId must be one of its keys, because the lookup is unboxed
        // to int before any range check.
        int devId = dataLoad.getId();
        int cmdId = dataLoad.getLength();
        int version = this.versionTable.get(devId).get(cmdId);

        // CAN ports skip frame building entirely: forwardCommand takes over and the caller gets
        // null.
        if ((port instanceof SocketCanPort) || (port instanceof CanPort)) {
            this.forwardCommand(port, usb, version, dataLoad, protocolData);
            return null;
        }

        // The destination byte is the low nibble of the id plus 0x41; for example devId 0x23 gives
        // 3 + 0x41 = 0x44. requestWithRetry, getResponse, getPendingCommand and buildCommand use
        // the same rule.
        byte dst = (byte) ((devId & 0x0F) + 0x41);

        // only the 80 register slots (0x00..0x4F) can be written
        if (cmdId < 0 || cmdId >= 80) {
            // Rejected ids return the two-byte code 0x0003 instead of sending anything.
            return ByteUtils.shortToBytes(0x0003);
        }

        // Bytes 3 and 4 (0x06, 0x06) are the values that sendData's acknowledgement branch tests.
        // Bytes 6 and 7 carry bytes 2 and 3 of intToBytes(version), the same positions that branch
        // reads back as the request key.
        byte[] resCmd = new byte[]{0x7E, (byte) 0xFF, dst, 0x06, 0x06, 0x0C,
                ByteUtils.intToBytes(version)[2], ByteUtils.intToBytes(version)[3]};

        // The real result arrives later through sendData's acknowledgement branch, so null is
        // returned here.
        this.sendWithTimeout(port, usb, resCmd, version, dataLoad, protocolData);

        return null;
    }

    @Override
    public boolean checkState(int cmdId) {
        // Returns false for every cmdId.
        return false;
    }

    @Override
    public void fillGroup0(int devId, HashMap<Integer, byte[]> map) {
        // Sixteen two-byte zero slots, keys 0x0104 through 0x0113, which are the keys the status
        // and bulk branches of sendData write.
        for (int i = 0x0104; i <= 0x0113; i++) {
            map.put(i, new byte[2]);
        }
        map.put(0x1000, new byte[1]);

        // A 160-byte record under key 0x1001. The first four bytes are intToBytes(devId), the next
        // four are intToBytes(0x251d), and the rest stay zero.
        byte[] data = new byte[160];
        byte[] tmp  = ByteUtils.intToBytes(0x251d);
        byte[] idx  = ByteUtils.intToBytes(devId);

        System.arraycopy(new byte[]{
                idx[0], idx[1], idx[2], idx[3],
                tmp[0], tmp[1], tmp[2], tmp[3],
                0x00,   0x00,   0x00,   0x00,
                0x00,   0x00,   0x00,   0x00
        }, 0, data, 0, 16);
        map.put(0x1001, data);
    }

    @Override
    public void fillGroup1(int devId, HashMap<Integer, byte[]> map) {}

    @Override
    public void fillGroup2(int devId, HashMap<Integer, byte[]> map) {
        // Eighty two-byte slots, 0x00 through 0x4F, match the 80 registers of a 0x03/0x03 block
        // answer and the id range buildPacket accepts. Key 0x0115 is one byte wide because the
        // type 0 branch stores a single byte there.
        for (int i = 0x0000; i <= 0x004F; i++) {
            map.put(i, new byte[2]);
        }
        map.put(0x0114, new byte[2]);
        map.put(0x0115, new byte[1]);
    }

    @Override
    public void fillGroup3(int devId, HashMap<Integer, byte[]> map) {}

    @Override
    public void sendData(int type, int devId, int cmd, byte[] data) {
        // Changes gathered here are sent once for devId at the end. The 0x11 branch instead sends
        // per sub-device and returns.
        HashMap<Integer, byte[]> refreshMap = new HashMap<>();
        switch (type) {
            case 0:
                // Type 0 accepts only the four ids that getIdMap registers, and needs seven bytes
                // because the highest index read is 6.
                if (cmd != 0x062f && cmd != 0x0670 && cmd != 0x0674 && cmd != 0x0675) return;
                HashMap<Integer, byte[]> map = this.dataTable.get(devId);

                if (null == map) return;
                if (data.length < 7) return;

                byte[] tempData = new byte[2];
                tempData[0] = data[0];
                tempData[1] = data[1];
                // Bytes 0 and 1 are read as a short, shifted right by 4 and masked to 12 bits; for
                // example 0x1234 becomes 0x123. The mask also clears the bits that sign extension
                // adds: 0xFFF0 becomes 0x0FFF.
                tempData = ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(tempData) >> 4 & 0x0FFF));
                swapValue(map, refreshMap, 0x0105, tempData);

                tempData = new byte[2];
                tempData[0] = data[3];
                tempData[1] = data[4];
                // Bytes 3 and 4 give a 12-bit value times 100; for example 0x0050 gives 5, stored
                // as 500. Only values up to 327 fit: 328 × 100 = 32800 wraps negative when cast to
                // short.
                tempData = ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(tempData) >> 4 & 0x0FFF) * 100));
                swapValue(map, refreshMap, 0x0106, tempData);

                tempData = new byte[2];
                tempData[0] = data[4];
                tempData[1] = data[5];
                // This reuses byte 4 from the previous field: an 11-bit value after shifting right
                // by 1, times 10. For example 0x0064 gives 50, stored as 500. The largest result,
                // 2047 × 10 = 20470, still fits in a short.
                tempData = ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(tempData) >> 1 & 0x07FF) * 10));
                swapValue(map, refreshMap, 0x0107, tempData);

                tempData = new byte[2];
                tempData[0] = data[5];
                tempData[1] = data[6];
                // Bytes 5 and 6 shifted right by 6 and masked to 3 bits give one byte for key
                // 0x0115; for example 0x01C0 gives 7.
                tempData = new byte[]{(byte) (ByteUtils.bytesToShort(tempData) >> 6 & 0x0007)};
                swapValue(map, refreshMap, 0x0115, tempData);

                break;

            default:
                // 更新状态
                this.updateConnectState(type, devId, true);
                if (data.length < 2) return;

                // Byte 1 picks the layout: 0x11 is the bulk frame, and anything else must have a
                // high nibble of 4.
                switch (data[1]) {
                    case 0x11:  // 组包
                        // The record count sits in bytes 6 and 7, and 28-byte records start at
                        // offset 14. Record i needs at least 14 + (i + 1) × 28 bytes, so two
                        // records need 70. The loop stops early when the data or the device id
                        // list runs out, and a negative count runs no iterations.
                        if (data.length < 8) return;
                        int count = (int) ByteUtils.bytesToShort(new byte[]{data[6], data[7]});
                        for (int i = 0; i < count; i++) {
                            if (i >= this.deviceIds.size()) break;
                            if (data.length < 14 + (i + 1) * 28) break;

                            int subId = this.deviceIds.get(i);
                            // A fresh map per sub-device keeps one device's changes out of
                            // another's notification. Each record's fourteen values go in order to
                            // keys 0x0104 through 0x0111.
                            refreshMap = new HashMap<>();
                            HashMap<Integer, byte[]> subMap = this.dataTable.get(subId);

                            if (null == subMap) continue;

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 0];
                            tempData[1] = data[14 + i * 28 + 1];
                            swapValue(subMap, refreshMap, 0x0104, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 2];
                            tempData[1] = data[14 + i * 28 + 3];
                            swapValue(subMap, refreshMap, 0x0105, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 4];
                            tempData[1] = data[14 + i * 28 + 5];
                            swapValue(subMap, refreshMap, 0x0106, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 6];
                            tempData[1] = data[14 + i * 28 + 7];
                            swapValue(subMap, refreshMap, 0x0107, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 8];
                            tempData[1] = data[14 + i * 28 + 9];
                            swapValue(subMap, refreshMap, 0x0108, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 10];
                            tempData[1] = data[14 + i * 28 + 11];
                            swapValue(subMap, refreshMap, 0x0109, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 12];
                            tempData[1] = data[14 + i * 28 + 13];
                            swapValue(subMap, refreshMap, 0x010A, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 14];
                            tempData[1] = data[14 + i * 28 + 15];
                            swapValue(subMap, refreshMap, 0x010B, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 16];
                            tempData[1] = data[14 + i * 28 + 17];
                            swapValue(subMap, refreshMap, 0x010C, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 18];
                            tempData[1] = data[14 + i * 28 + 19];
                            swapValue(subMap, refreshMap, 0x010D, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 20];
                            tempData[1] = data[14 + i * 28 + 21];
                            swapValue(subMap, refreshMap, 0x010E, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 22];
                            tempData[1] = data[14 + i * 28 + 23];
                            swapValue(subMap, refreshMap, 0x010F, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 24];
                            tempData[1] = data[14 + i * 28 + 25];
                            swapValue(subMap, refreshMap, 0x0110, tempData);

                            tempData = new byte[2];
                            tempData[0] = data[14 + i * 28 + 26];
                            tempData[1] = data[14 + i * 28 + 27];
                            swapValue(subMap, refreshMap, 0x0111, tempData);

                            this.sendChanges(refreshMap, subId);
                        }

                        // Returning here skips the final sendChanges for devId, since every
                        // sub-device has already been notified.
                        return;

                    default:
                        // The byte is sign-extended before the shift, so only 0x40 through 0x4F
                        // give 4; values from 0x80 up turn negative and are rejected. Five bytes
                        // are needed because bytes 3 and 4 are read next.
                        if ((data[1] >> 4) != 4 || data.length < 5) return;

                        switch (data[3]) {
                            case 0x06:
                                // An acknowledgement completes the pending request keyed by bytes
                                // 6 and 7 with result 0x0000, then starts a new read chain with
                                // the counter reset.
                                if (data[4] == (byte) 0x06 && data.length >= 8) {
                                    this.completeRequest(ByteUtils.bytesToShort(new byte[]{data[6], data[7]}), ByteUtils.shortToBytes(0x0000));
                                    this.retryCount = 0;
                                    this.requestWithRetry(devId);
                                }
                                return;

                            case 0x03:
                                switch (data[4]) {
                                    case 0x00:
                                        refreshMap = new HashMap<>();
                                        // A status answer needs 56 bytes because the highest index
                                        // read is 55. Its fields come from scattered offsets
                                        // rather than in key order; for example 0x010C is read
                                        // from 38 before 0x010B is read from 36. Keys 0x0108 and
                                        // 0x0112 are not written here.
                                        HashMap<Integer, byte[]> aMap = this.dataTable.get(devId);
                                        if (null == aMap) return;
                                        if (data.length < 56) return;

                                        tempData = new byte[2];
                                        tempData[0] = data[6];
                                        tempData[1] = data[7];
                                        swapValue(aMap, refreshMap, 0x0104, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[8];
                                        tempData[1] = data[9];
                                        swapValue(aMap, refreshMap, 0x0105, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[10];
                                        tempData[1] = data[11];
                                        swapValue(aMap, refreshMap, 0x0106, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[12];
                                        tempData[1] = data[13];
                                        swapValue(aMap, refreshMap, 0x0107, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[30];
                                        tempData[1] = data[31];
                                        swapValue(aMap, refreshMap, 0x0109, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[32];
                                        tempData[1] = data[33];
                                        swapValue(aMap, refreshMap, 0x010A, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[38];
                                        tempData[1] = data[39];
                                        swapValue(aMap, refreshMap, 0x010C, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[36];
                                        tempData[1] = data[37];
                                        swapValue(aMap, refreshMap, 0x010B, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[40];
                                        tempData[1] = data[41];
                                        swapValue(aMap, refreshMap, 0x010D, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[16];
                                        tempData[1] = data[17];
                                        swapValue(aMap, refreshMap, 0x010E, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[18];
                                        tempData[1] = data[19];
                                        swapValue(aMap, refreshMap, 0x010F, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[50];
                                        tempData[1] = data[51];
                                        swapValue(aMap, refreshMap, 0x0110, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[46];
                                        tempData[1] = data[47];
                                        swapValue(aMap, refreshMap, 0x0111, tempData);

                                        tempData = new byte[2];
                                        tempData[0] = data[54];
                                        tempData[1] = data[55];
                                        swapValue(aMap, refreshMap, 0x0113, tempData);

                                        break;

                                    case 0x03:
                                        // The block needs a 6-byte header plus 0x50 two-byte
                                        // registers, which is 166 bytes. This matches the
                                        // 0x03/0x03 read for 0x50 registers that requestWithRetry
                                        // sends.
                                        if (data.length < 6 + 2 * 0x50) return;

                                        // the answer arrived, so this device's pending retry is cancelled
                                        if (this.handler.hasMessages(0, this.retryToken(devId))) {
                                            this.handler.removeMessages(0, this.retryToken(devId));
                                        }

                                        refreshMap = new HashMap<>();
                                        HashMap<Integer, byte[]> bMap = this.dataTable.get(devId);
                                        if (null == bMap) return;

                                        // Register i is read from bytes 6 + 2i and 7 + 2i; for
                                        // example 0x4F comes from bytes 164 and 165.
                                        int p = 6;
                                        for (int i = 0; i <= 0x004F; i++) {
                                            tempData = new byte[2];
                                            tempData[0] = data[p++];
                                            tempData[1] = data[p++];
                                            swapValue(bMap, refreshMap, i, tempData);
                                        }

                                        break;

                                    default:
                                        return;
                                }

                                break;

                            default:
                                return;
                        }

                        break;
                }

                break;
        }

        // Reached only by the type 0, status and block branches, each of which has filled
        // refreshMap for devId.
        this.sendChanges(refreshMap, devId);
    }

    public final void requestWithRetry(final int devId) {
        // A 12-byte read: bytes 3 and 4 are the 0x03/0x03 that sendData's block branch checks, and
        // byte 9 asks for 0x50 (80) registers. appendChecksum receives the whole array.
        byte[] tempData = new byte[] {
                0x7E, (byte) 0xFF, (byte) ((devId & 0x0F) + 0x41), 0x03,
                0x03, 0x0C, 0x00,
                0x00, 0x00, 0x50, 0x00, 0x00
        };
        this.appendChecksum(tempData);
        this.sendRaw(devId, 1, tempData, 300);

        // resent by handleOtherMessage if no answer arrives
        Message msg = new Message();
        msg.what = 0;
        msg.obj  = this.retryToken(devId);

        // what 0 is shared by all devices; the per-device token in obj lets a full answer cancel
        // only that device's pending retry.
        this.handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Holds one Integer object per device id. Handler matches a message's obj by identity (==),
     * and Integer boxing reuses objects only for values from -128 to 127, so the retry message and
     * the later removal must use this same stored object.
     */
    private final HashMap<Integer, Integer> retryTokens = new HashMap<>();

    /**
     * Synchronized so that two callers seeing a new id at the same moment end up with the same
     * stored object.
     */
    private synchronized Integer retryToken(int devId) {
        Integer token = this.retryTokens.get(devId);
        if (token == null) {
            token = devId;
            this.retryTokens.put(devId, token);
        }
        return token;
    }

    @Override
    public CommandEntry getResponse(int flag, int cmdId) {
        CommandEntry entry;
        byte[] tempData;

        // Command 0x1a11 always builds the same frame with destination byte 0x11, whatever the
        // flag. Its byte 4, 0xA1, is the byte buildCommand returns for the 0x1a group.
        if (cmdId == 0x1a11){
            byte[] Cmd = new byte[]{0x7E, (byte) 0xFF, (byte) 0x11, 0x03,
                                    (byte) 0xA1, 0x0C, 0x00, 0x00,
                                    0x00, 0x28, 0x00, 0x00};
            this.appendChecksum(Cmd);

            entry = new CommandEntry();
            entry.data = Cmd;

            return entry;
        }

        // Only the 50 and 66 groups (0x32 and 0x42), the same high bytes onConnectChanged checks,
        // get an answer; all others return null.
        switch (cmdId >> 8) {
            case 50:
            case 66:
                break;

            default:
                return null;
        }

        // Here the destination comes from the flag's low nibble, not from cmdId.
        byte dst = (byte) ((flag & 0x000F) + 0x41);
        tempData = new byte[]{0x7E, (byte) 0xFF, dst, 0x03,
                        0x00, 0x08, 0x00, 0x00};
        this.appendChecksum(tempData);

        entry = new CommandEntry();
        entry.data = tempData;

        return entry;
    }

    @Override
    public List<Byte> buildCommand(int cmd) {
        // Group 0x1a yields the single byte 0xa1. Groups 0x32 and 0x42 yield the low nibble plus
        // 0x41; for example 0x3205 gives 0x46.
        int bigId = cmd >> 8;
        if (bigId == 0x1a) {
            List<Byte> item = new ArrayList<>();
            item.add((byte)0xa1);
            return item;
        }
        if (bigId != 0x32 && bigId != 0x42) {
            return null;
        }

        byte version = (byte) (cmd & 0x000F);
        List<Byte> item = new ArrayList<>();
        item.add((byte) (version + 0x41));
        return item;
    }

    @Override
    public CommandEntry getPendingCommand(int cmd) {
        int bigId = cmd >> 8;
        if (bigId != 0x32 && bigId != 0x42) return null;

        // Unlike the other builders, this 10-byte frame starts with the destination byte itself
        // instead of 0x7E.
        byte dst = (byte) ((cmd & 0x000F) + 0x41);
        byte[] tmp = new byte[] {dst, (byte) 0xFF, 0x00, 0x03,
                (byte) 0x00, 0x02, (byte) 0x00, 0x01,
                0x00, 0x00};

        this.appendChecksum(tmp);

        CommandEntry item = new CommandEntry();
        item.data = tmp;
        return item;
    }

    @Override
    public byte[] parseResponse(DataFrame dataLoad) {
        // The payload is stored under the frame's id and length field, and 0x0000 is returned no
        // matter what.
        this.setData(dataLoad.getId(), dataLoad.getLength(), dataLoad.getPayload());
        return ByteUtils.shortToBytes(0x0000);
    }

    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // obj holds the token Integer from retryToken, unboxed back to the device id.
                // After a reset, the first and second timeouts each resend and the third stops, so
                // a chain sends at most three requests.
                int subId = (int) msg.obj;
                if (++this.retryCount >= 3) return;

                this.requestWithRetry(subId);
                break;
        }
    }

    @Override
    public void release() {
        // The singleton is cleared after the base release, so the next getInstance call builds a
        // new manager.
        super.release();
        instance = null;
    }

    @Override
    public void cacheGroup4(int id) {
        // An id is added only once, which keeps its slot stable for the bulk frame mapping.
        if (!this.deviceIds.contains(id)) {
            this.deviceIds.add(id);
        }

        // Maps 0x00 through 0x4F to themselves, so buildPacket's version equals its register id;
        // for example cmdId 0x10 sends version 0x10. A later call for the same id replaces the
        // table.
        HashMap<Integer, Integer> version = new HashMap<>();
        for (int i = 0x0000; i <= 0x004F; i++) {
            version.put(i, i);
        }
        versionTable.put(id, version);
    }
}
