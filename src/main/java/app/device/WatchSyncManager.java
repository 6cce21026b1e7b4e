/*
 * Drives device 2816 over a byte protocol whose frames start with -80, and keeps its state as
 * numbered items in dataTable. sendStartCommand requests the reply whose byte 3 is 110 and is
 * retried through handler message 1. Status polls with statusPacket, answered with byte 3 equal to
 * 88, run in rounds through handler message 2. sendData matches each inbound frame by its header
 * bytes, copies fields into items through swapValue and publishes them with sendChanges. Replies
 * of type 6 or 16 complete a pending write and restart reads. buildPacket frames writes with codes
 * from the map that cacheGroup4 stores in versionTable, and the fillGroup methods seed default
 * item values.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import device.base.BaseDevice;
import device.base.BasePort;
import command.CommandEntry;
import command.ItemRegistry;
import app.protocol2.Frame;
import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol.DataFrame;
import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class WatchSyncManager extends BaseDevice {
    public static volatile WatchSyncManager instance = null;
    /**
     * Counts resends of the start command. handleOtherMessage stops resending at 3, and a 110
     * reply forces the count to 3.
     */
    public int bootRetries = 0;
    /**
     * Counts status sends within one poll round. It resets to 0 when the round ends or when flag
     * item 4355 or 4356 changes.
     */
    public int pollRetries = 0;
    /**
     * A single status request array that getResponse and the poll loop both pass to appendChecksum
     * before each use.
     */
    public byte[] statusPacket = new byte[]{-80, 3, 1, 0, 0, 88, 0, 0};

    public WatchSyncManager(Context context) {
        super(context);
    }

    @Override
    public Integer getPrimaryId() {
        return 4112;
    }

    public static WatchSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WatchSyncManager.class) {
                if (instance == null) {
                    instance = new WatchSyncManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends the start request with type 1 and arms message 1 one second later. Unless a 110 reply
     * removes that message first, handleOtherMessage resends.
     */
    public final void sendStartCommand() {
        byte[] packet = new byte[]{-80, 3, 0, 12, 0, 110, 0, 0};
        appendChecksum(packet);
        sendRaw(2816, 1, packet, 300);
        this.handler.sendEmptyMessageDelayed(1, 1000L);
    }

    public final void handleAck(byte[] data) {
        // Bytes 2 and 3 are read as a short and passed to completeRequest with a zero result.
        // sendData has already ensured at least four bytes.
        completeRequest(ByteUtils.bytesToShort(new byte[]{data[2], data[3]}), ByteUtils.shortToBytes(0));
    }

    @Override
    public CommandEntry getResponse(int id, int sessionId) {
        appendChecksum(this.statusPacket);
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.data = this.statusPacket;
        return commandEntry;
    }

    @Override
    public CommandEntry getPendingCommand(int id) {
        byte[] packet = new byte[]{-80, -1, 0, 3, 0, 2, 0, 1, 0, 0};
        appendChecksum(packet);
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.data = packet;
        return commandEntry;
    }

    @Override
    public List<Byte> buildCommand(int code) {
        ArrayList<Byte> command = new ArrayList<>();
        command.add((byte) -80);
        return command;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        byte[] payload = dataFrame.getPayload();
        HashMap<Integer, byte[]> cached = getDataTable().get(id);
        // Items 274 to 293 are stored only when changed. A differing payload bumps the counter in
        // item 294 and goes straight into cached, while every other item goes through setData.
        if (dataFrame.getLength() >= 274 && dataFrame.getLength() <= 293) {
            byte[] stored = cached.get(Integer.valueOf(length));
            if (!Arrays.equals(stored, payload)) {
                byte[] changeCount = cached.get(294);
                if (changeCount != null) {
                    // The counter is one byte and wraps, so an unsigned 255 becomes 0 on the next
                    // change. If item 294 is missing, no count is kept but the payload is still
                    // stored.
                    setData(id, 294, new byte[]{(byte) (changeCount[0] + 1)});
                }
                cached.put(length, payload);
            }
        } else {
            setData(id, length, payload);
        }
        return ByteUtils.shortToBytes(0);
    }

    @Override
    public void handleOtherMessage(Message message) {
        int what = message.what;
        // Message 1 resends the start command. With bootRetries reset to 0 beforehand, sends
        // happen at 0, 1 and 2 seconds, and the third timeout reaches 3 and stops.
        if (what != 2) {
            if (what != 1) {
                return;
            }
            int retries = this.bootRetries + 1;
            this.bootRetries = retries;
            if (retries < 3) {
                sendStartCommand();
            }
        } else if (++this.pollRetries < 4) {
            appendChecksum(this.statusPacket);
            sendRaw(2816, 0, this.statusPacket, 300);
            this.handler.sendEmptyMessageDelayed(2, 150L);
        } else {
            this.pollRetries = 0;
        }
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort peer, DataFrame dataFrame, Frame frame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        // Both the frame id and the item must be present in versionTable, because the result is
        // unboxed into an int.
        int code = versionTable.get(id).get(length);
        // CAN ports get a fixed result and nothing is sent; only other port types are framed
        // below.
        if ((port instanceof SocketCanPort) || (port instanceof CanPort)) {
            return ByteUtils.shortToBytes(3);
        }
        byte[] header = new byte[6];
        byte[] idBytes;
        // Frames where isEncrypted() is true use header byte 16, and others use byte 6; sendData
        // handles the two reply types differently. Bytes 2 and 3 take the last two of the code's
        // four bytes. Byte 5 is the payload length cast to a byte, so a 300-byte payload would
        // read 44.
        if (dataFrame.isEncrypted()) {
            header[0] = -80;
            header[1] = 16;
            idBytes = ByteUtils.intToBytes(code);
            header[2] = idBytes[2];
            header[3] = idBytes[3];
            header[4] = 0;
            header[5] = (byte) dataFrame.getPayload().length;
        } else if (length == 21) {
            byte[] packet = new byte[]{-80, 6, 0, -1, 0, 2, -1, -1, 0, 0};
            appendChecksum(packet);
            sendRaw(2816, 0, packet, 300);
            packet = new byte[]{126, -1, -63, 6, -128, 12, 0, 3, 1, 0, 0};
            appendChecksum(packet);
            sendRaw(2816, 0, packet, 300);
            fillCache(2, 2816);
            fillCache(3, 2816);
            setData(id, length, dataFrame.getPayload());
            return ByteUtils.shortToBytes(0);
        } else {
            header[0] = -80;
            header[1] = 6;
            idBytes = ByteUtils.intToBytes(code);
            header[2] = idBytes[2];
            header[3] = idBytes[3];
            header[4] = 0;
            header[5] = (byte) dataFrame.getPayload().length;
        }
        sendWithTimeout(port, peer, header, code, dataFrame, frame);
        return null;
    }

    @Override
    public void sendData(int type, int id, int canId, byte[] data) {
        // Every inbound frame, even one too short to parse, first marks device 2816 connected for
        // this type.
        updateConnectState(type, 2816, true);
        if (data == null || data.length < 4) {
            return;
        }
        // Byte 0 is compared unsigned, where -80 reads as 176. Byte 1 equal to 3 with byte 3 equal
        // to 88 selects the status reply.
        if ((data[0] & 255) == 176 && data[1] == 3 && data[3] == 88) {
            HashMap<Integer, byte[]> changes = new HashMap<>();
            HashMap<Integer, byte[]> cached = this.dataTable.get(Integer.valueOf(2816));
            // A status reply needs at least 92 bytes, since the last field read sits at indexes 90
            // and 91.
            if (cached == null || data[3] < 88 || data.length < 92) {
                return;
            }
            // Fields are two bytes except the four-byte flag words 4355 and 4356. Item keys do not
            // follow data order, so each pairing stands on its own.
            swapValue(cached, changes, 4371, new byte[]{data[4], data[5]});
            swapValue(cached, changes, 4369, new byte[]{data[6], data[7]});
            swapValue(cached, changes, 4372, new byte[]{data[8], data[9]});
            swapValue(cached, changes, 4373, new byte[]{data[10], data[11]});
            swapValue(cached, changes, 4374, new byte[]{data[12], data[13]});
            swapValue(cached, changes, 4375, new byte[]{data[14], data[15]});
            swapValue(cached, changes, 4376, new byte[]{data[16], data[17]});
            swapValue(cached, changes, 4357, new byte[]{data[18], data[19]});
            swapValue(cached, changes, 4358, new byte[]{data[20], data[21]});
            swapValue(cached, changes, 4359, new byte[]{data[22], data[23]});
            swapValue(cached, changes, 4360, new byte[]{data[24], data[25]});
            swapValue(cached, changes, 4361, new byte[]{data[26], data[27]});
            swapValue(cached, changes, 4111, new byte[]{data[28], data[29]});
            swapValue(cached, changes, 4377, new byte[]{data[30], data[31]});
            swapValue(cached, changes, 4378, new byte[]{data[32], data[33]});
            swapValue(cached, changes, 4355, new byte[]{data[36], data[37], data[38], data[39]});
            // When changes holds a 4355 value unequal to the cached one, the counter is reset and
            // any pending poll tick removed, ending the current round early.
            if (!Arrays.equals(changes.get(4355), cached.get(4355))) {
                this.pollRetries = 0;
                if (this.handler.hasMessages(2)) {
                    this.handler.removeMessages(2);
                }
            }
            swapValue(cached, changes, 4362, new byte[]{data[40], data[41]});
            swapValue(cached, changes, 4363, new byte[]{data[42], data[43]});
            swapValue(cached, changes, 4364, new byte[]{data[44], data[45]});
            swapValue(cached, changes, 4370, new byte[]{data[50], data[51]});
            swapValue(cached, changes, 4368, new byte[]{data[52], data[53]});
            // Item 256 is set to 1 only when it reads unsigned 255; fillGroup3 starts it at 1.
            if ((cached.get(256)[0] & 255) == 255) {
                swapValue(cached, changes, 256, new byte[]{1});
            }
            // These eight fields are two bytes in the frame but stored as one byte, byte 1 of
            // shortToBytes of the decoded short. They fit the one-byte slots that fillGroup1 and
            // fillGroup0 create for 4352–4354 and 4096–4100.
            swapValue(cached, changes, 4352, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[54], data[55]}))[1]});
            swapValue(cached, changes, 4353, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[56], data[57]}))[1]});
            swapValue(cached, changes, 4354, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[58], data[59]}))[1]});
            swapValue(cached, changes, 4096, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[60], data[61]}))[1]});
            swapValue(cached, changes, 4097, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[62], data[63]}))[1]});
            swapValue(cached, changes, 4098, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[64], data[65]}))[1]});
            swapValue(cached, changes, 4099, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[66], data[67]}))[1]});
            swapValue(cached, changes, 4100, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[68], data[69]}))[1]});
            swapValue(cached, changes, 4356, new byte[]{data[86], data[87], data[88], data[89]});
            if (!Arrays.equals(changes.get(4356), cached.get(4356))) {
                this.pollRetries = 0;
                if (this.handler.hasMessages(2)) {
                    this.handler.removeMessages(2);
                }
            }
            swapValue(cached, changes, 4365, new byte[]{data[90], data[91]});
            // Each set flag bit that has a code adds a 16-byte record to item 4110
            byte[] records = new byte[160];
            byte[] flags4355 = cached.get(4355);
            byte[] flags4356 = cached.get(4356);
            String[] codes4355 = new String[]{"", "8003", "8004", "", "8005", "8006", "", "8007", "8008", "", "8010", "8011", "8012", "", "8013", "8014", "8015", "8016", "", "8017", "", "8028", "8027", ""};
            String[] codes4356 = new String[]{"", "", "", "", "", "8030", "8031", "", "8032"};
            // The shift drops the low 8 bits, so walk position n is word bit n+8, and the 24
            // positions line up with the 24 codes. For example, word bit 9 is position 1 and adds
            // code 8003.
            int bits = ByteUtils.bytesToInt(flags4355) >> 8;
            int bit = 0;
            int recordCount = 0;
            while (bit < 24) {
                if ((bits & 1) == 1) {
                    String code = codes4355[bit];
                    if (!code.equals("") && recordCount * 16 < records.length) {
                        byte[] deviceIdBytes = ByteUtils.intToBytes(2816);
                        System.arraycopy(deviceIdBytes, 0, records, recordCount * 16, 4);
                        System.arraycopy(ByteUtils.intToBytes(Integer.parseInt(code)), 0, records, (recordCount * 16) + 4, 4);
                        recordCount++;
                    }
                }
                bits >>= 1;
                bit++;
            }
            // Word bits 16 to 24 are walked against the nine codes4356 entries, so word bit 21 is
            // position 5 and gives code 8030.
            bits = ByteUtils.bytesToInt(flags4356) >> 16;
            bit = 0;
            while (bit < 9) {
                if ((bits & 1) == 1) {
                    String code = codes4356[bit];
                    if (!code.equals("") && recordCount * 16 < records.length) {
                        byte[] deviceIdBytes = ByteUtils.intToBytes(2816);
                        System.arraycopy(deviceIdBytes, 0, records, recordCount * 16, 4);
                        System.arraycopy(ByteUtils.intToBytes(Integer.parseInt(code)), 0, records, (recordCount * 16) + 4, 4);
                        recordCount++;
                    }
                }
                bits >>= 1;
                bit++;
            }
            // The whole block is rebuilt from the current flags, so flags no longer set have no
            // record in it.
            swapValue(cached, changes, 4110, records);
            sendChanges(changes, 2816);
            return;
        } else if ((data[0] & 255) == 176 && data[1] == 3 && data[3] == 110) {
            // Forcing bootRetries to 3 and removing message 1 ends the retry chain. This runs
            // before the length check, so even a short 110 reply stops the retries.
            if (this.handler.hasMessages(1)) {
                this.bootRetries = 3;
                this.handler.removeMessages(1);
            }
            HashMap<Integer, byte[]> changes = new HashMap<>();
            HashMap<Integer, byte[]> cached = this.dataTable.get(Integer.valueOf(2816));
            // The reply needs 114 bytes, since the last fields read sit at indexes 112 and 113.
            if (cached == null || data[3] < 110 || data.length < 114) {
                return;
            }
            // Writes items 0 to 17, the two-byte slots from fillGroup2; keys again do not follow
            // data order.
            swapValue(cached, changes, 8, new byte[]{data[4], data[5]});
            swapValue(cached, changes, 9, new byte[]{data[6], data[7]});
            swapValue(cached, changes, 14, new byte[]{data[10], data[11]});
            swapValue(cached, changes, 11, new byte[]{data[14], data[15]});
            swapValue(cached, changes, 0, new byte[]{data[48], data[49]});
            swapValue(cached, changes, 1, new byte[]{data[50], data[51]});
            swapValue(cached, changes, 2, new byte[]{data[52], data[53]});
            swapValue(cached, changes, 3, new byte[]{data[54], data[55]});
            swapValue(cached, changes, 4, new byte[]{data[56], data[57]});
            swapValue(cached, changes, 5, new byte[]{data[58], data[59]});
            swapValue(cached, changes, 6, new byte[]{data[60], data[61]});
            swapValue(cached, changes, 7, new byte[]{data[62], data[63]});
            swapValue(cached, changes, 10, new byte[]{data[42], data[43]});
            swapValue(cached, changes, 12, new byte[]{data[18], data[19]});
            swapValue(cached, changes, 13, new byte[]{data[20], data[21]});
            swapValue(cached, changes, 15, new byte[]{data[108], data[109]});
            swapValue(cached, changes, 16, new byte[]{data[110], data[111]});
            swapValue(cached, changes, 17, new byte[]{data[112], data[113]});
            sendChanges(changes, 2816);
            return;
        } else if ((data[0] & 255) == 176 && data[1] == 6) {
            // A reply with byte 1 equal to 6 completes the write, cancels any pending retry tick
            // and sends the start command again with a fresh retry count.
            handleAck(data);
            this.bootRetries = 0;
            if (this.handler.hasMessages(1)) {
                this.handler.removeMessages(1);
            }
            sendStartCommand();
            return;
        } else if ((data[0] & 255) == 176 && data[1] == 16) {
            // A reply with byte 1 equal to 16 completes the write and starts a new poll round. The
            // counter is zeroed and any pending tick is replaced by one 150 ms out.
            handleAck(data);
            this.pollRetries = 0;
            if (this.handler.hasMessages(2)) {
                this.handler.removeMessages(2);
            }
            this.handler.sendEmptyMessageDelayed(2, 150L);
            return;
        } else {
            return;
        }
    }

    @Override
    public void fillGroup0(int group, HashMap<Integer, byte[]> target) {
        // Items 4096 to 4109 get one-byte slots, including 4096 to 4100, which the status reply
        // writes.
        for (int item = 4096; item <= 4109; item++) {
            target.put(item, new byte[1]);
        }
        // Item 4110 starts with one record: bytes 4 to 7 hold code 8001, 8 to 11 the seconds
        // value, and the last byte is 1; the other nine record spaces stay zero. getRawOffset
        // leaves out daylight saving, so during summer time the seconds lag the local clock by
        // that amount.
        byte[] records = new byte[160];
        // Current local time in seconds
        byte[] nowBytes = ByteUtils.intToBytes((int) ((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000));
        byte[] codeBytes = ByteUtils.intToBytes(8001);
        System.arraycopy(new byte[]{0, 0, 11, 0, codeBytes[0], codeBytes[1], codeBytes[2], codeBytes[3], nowBytes[0], nowBytes[1], nowBytes[2], nowBytes[3], 0, 0, 0, 1}, 0, records, 0, 16);
        target.put(4110, records);
        target.put(4111, new byte[2]);
        target.put(4112, new byte[1]);
    }

    @Override
    public void fillGroup1(int group, HashMap<Integer, byte[]> target) {
        // Items 4352 to 4354 are one byte, flag words 4355 and 4356 four bytes, and 4357 to 4378
        // two bytes, the sizes the status reply writes.
        int item = 4352;
        while (item <= 4354) {
            target.put(item, new byte[1]);
            item++;
        }
        target.put(4355, new byte[4]);
        target.put(4356, new byte[4]);
        for (item = 4357; item <= 4378; item++) {
            target.put(item, new byte[2]);
        }
    }

    @Override
    public void fillGroup2(int group, HashMap<Integer, byte[]> target) {
        // Items 0 to 19 get two-byte slots, 20 four bytes and 21 one byte; buildPacket handles
        // item 21 without framing.
        for (int item = 0; item <= 19; item++) {
            target.put(item, new byte[2]);
        }
        target.put(20, new byte[4]);
        target.put(21, new byte[1]);
    }

    @Override
    public void fillGroup3(int group, HashMap<Integer, byte[]> target) {
        // All of 256 to 261 start at 1, then 257 is overwritten with 13, so this order matters.
        int item = 256;
        while (item <= 261) {
            target.put(item, new byte[]{1});
            item++;
        }
        target.put(257, new byte[]{13});
        int tankItem = 262;
        while (tankItem <= 264) {
            // Byte 5 is computed: 262 - 6 + 49 = 305, which the byte cast turns into 49, so the
            // three items get 49, 50 and 51 there.
            target.put(tankItem, new byte[]{84, 65, 78, 75, 32, (byte) (tankItem - 6 + 49), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            tankItem++;
        }
        target.put(265, new byte[]{71, 114, 101, 121, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Items 266 to 273 alternate 75 and 25 as two-byte values.
        target.put(266, ByteUtils.shortToBytes(75));
        target.put(267, ByteUtils.shortToBytes(25));
        target.put(268, ByteUtils.shortToBytes(75));
        target.put(269, ByteUtils.shortToBytes(25));
        target.put(270, ByteUtils.shortToBytes(75));
        target.put(271, ByteUtils.shortToBytes(25));
        target.put(272, ByteUtils.shortToBytes(75));
        target.put(273, ByteUtils.shortToBytes(25));
        // Items 274 to 293 are the range parseResponse compares before storing, and 294 is its
        // one-byte change counter.
        for (int i4 = 274; i4 <= 283; i4++) {
            target.put(i4, new byte[40]);
        }
        for (int i5 = 284; i5 <= 293; i5++) {
            target.put(i5, new byte[2]);
        }
        target.put(294, new byte[1]);
        target.put(295, new byte[2]);
        target.put(296, new byte[2]);
    }

    @Override
    public void cacheGroup4(int group) {
        HashMap<Integer, Integer> codeMap = new HashMap<>();
        // Builds the map that buildPacket reads through versionTable for this group. Arguments are
        // evaluated before the call that takes them, so the innermost putAndReturn runs first and
        // the outermost put runs last.
        codeMap.put(MapPutUtil.putAndReturn(7, codeMap, MapPutUtil.putAndReturn(66, codeMap, MapPutUtil.putAndReturn(65, codeMap, MapPutUtil.putAndReturn(64, codeMap, MapPutUtil.putAndReturn(15, codeMap, MapPutUtil.putAndReturn(20, codeMap, MapPutUtil.putAndReturn(19, codeMap, MapPutUtil.putAndReturn(17, codeMap, MapPutUtil.putAndReturn(31, codeMap, MapPutUtil.putAndReturn(13, codeMap, MapPutUtil.putAndReturn(12, codeMap, MapPutUtil.putAndReturn(41, codeMap, MapPutUtil.putAndReturn(40, codeMap, MapPutUtil.putAndReturn(39, codeMap, MapPutUtil.putAndReturn(38, codeMap, MapPutUtil.putAndReturn(37, codeMap, MapPutUtil.putAndReturn(36, codeMap, MapPutUtil.putAndReturn(35, codeMap, MapPutUtil.putAndReturn(34, codeMap, MapPutUtil.putAndReturn(521, codeMap, MapPutUtil.putAndReturn(517, codeMap, MapPutUtil.putAndReturn(270, codeMap, MapPutUtil.putAndReturn(519, codeMap, MapPutUtil.putAndReturn(516, codeMap, MapPutUtil.putAndReturn(295, codeMap, MapPutUtil.putAndReturn(294, codeMap, MapPutUtil.putAndReturn(293, codeMap, MapPutUtil.putAndReturn(292, codeMap, MapPutUtil.putAndReturn(291, codeMap, MapPutUtil.putAndReturn(290, codeMap, MapPutUtil.putAndReturn(289, codeMap, MapPutUtil.putAndReturn(288, codeMap, MapPutUtil.putAndReturn(287, codeMap, MapPutUtil.putAndReturn(286, codeMap, MapPutUtil.putAndReturn(285, codeMap, MapPutUtil.putAndReturn(284, codeMap, MapPutUtil.putAndReturn(283, codeMap, MapPutUtil.putAndReturn(282, codeMap, MapPutUtil.putAndReturn(281, codeMap, MapPutUtil.putAndReturn(280, codeMap, 8192, 8193), 8194), 8195), 8196), 8197), 8198), 8199), 8200), 8201), 8202), 8203), 8204), 8205), 8206), 8207), 8208), 8209), 8210), 8211), 8212), 0), 1), 2), 3), 4), 5), 6), 7), 8), 9), 10), 11), 12), 13), 14), 15), 16), 17), 20), 21), 255);
        this.versionTable.put(group, codeMap);
    }

    @Override
    public boolean checkState(int canId) {
        return false;
    }

    @Override
    public Integer getFlag(int canId) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public void onConnectChanged(int type, int id, boolean connected) {
        if (connected) {
            // Only a connect with a non-zero type resets the retry count, sends the start command
            // and clears item 4110 to 160 zero bytes; a type 0 connect does nothing.
            if (type != 0) {
                this.bootRetries = 0;
                sendStartCommand();
                HashMap<Integer, byte[]> changes = new HashMap<>();
                HashMap<Integer, byte[]> cached = this.dataTable.get(id);
                if (cached != null) {
                    swapValue(cached, changes, 4110, new byte[160]);
                    sendChanges(changes, id);
                    return;
                }
                return;
            }
            return;
        }
        // On disconnect, node 2816 is removed from the registry for every type. fillCache runs for
        // groups 1, 0 and 2 only for non-zero types, and group 3 is left as it is.
        if (ItemRegistry.getInstance() != null) {
            ItemRegistry.getInstance().nodeMap.remove(Integer.valueOf(2816));
        }
        if (type != 0) {
            fillCache(1, id);
            fillCache(0, id);
            fillCache(2, id);
        }
    }

    @Override
    public void release() {
        super.release();
        // Clearing the static reference after the base release lets the next getInstance build a
        // new instance.
        instance = null;
    }
}
