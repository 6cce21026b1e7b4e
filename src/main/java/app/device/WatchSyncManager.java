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
    public int bootRetries = 0;
    public int pollRetries = 0;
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

    public final void sendStartCommand() {
        byte[] bArr = new byte[]{-80, 3, 0, 12, 0, 110, 0, 0};
        appendChecksum(bArr);
        sendRaw(2816, 1, bArr, 300);
        this.handler.sendEmptyMessageDelayed(1, 1000L);
    }

    public final void handleAck(byte[] bArr) {
        completeRequest(ByteUtils.bytesToShort(new byte[]{bArr[2], bArr[3]}), ByteUtils.shortToBytes(0));
    }

    @Override
    public CommandEntry getResponse(int i, int i2) {
        appendChecksum(this.statusPacket);
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.data = this.statusPacket;
        return commandEntry;
    }

    @Override
    public CommandEntry getPendingCommand(int i) {
        byte[] bArr = new byte[]{-80, -1, 0, 3, 0, 2, 0, 1, 0, 0};
        appendChecksum(bArr);
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.data = bArr;
        return commandEntry;
    }

    @Override
    public List<Byte> buildCommand(int i) {
        ArrayList<Byte> arrayList = new ArrayList<>();
        arrayList.add((byte) -80);
        return arrayList;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        byte[] payload = dataFrame.getPayload();
        HashMap<Integer, byte[]> hashMap = (HashMap<Integer, byte[]>) getDataTable().get(id);
        if (dataFrame.getLength() >= 274 && dataFrame.getLength() <= 293) {
            byte[] bArr = hashMap.get(Integer.valueOf(length));
            if (!Arrays.equals(bArr, payload)) {
                byte[] bArr2 = hashMap.get(294);
                if (bArr2 != null) {
                    setData(id, 294, new byte[]{(byte) (bArr2[0] + 1)});
                }
                hashMap.put(length, payload);
            }
        } else {
            setData(id, length, payload);
        }
        return ByteUtils.shortToBytes(0);
    }

    @Override
    public void handleOtherMessage(Message message) {
        int i = message.what;
        if (i != 2) {
            if (i != 1) {
                return;
            }
            int i2 = this.bootRetries + 1;
            this.bootRetries = i2;
            if (i2 < 3) {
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
        byte[] bArr;
        int i = dataFrame.getId();
        int length = dataFrame.getLength();
        int intValue = versionTable.get(i).get(length);
        if ((port instanceof SocketCanPort) || (port instanceof CanPort)) {
            return ByteUtils.shortToBytes(3);
        }
        byte[] bArr2 = new byte[6];
        byte[] idBytes;
        if (dataFrame.isEncrypted()) {
            bArr2[0] = -80;
            bArr2[1] = 16;
            idBytes = ByteUtils.intToBytes(intValue);
            bArr2[2] = idBytes[2];
            bArr2[3] = idBytes[3];
            bArr2[4] = 0;
            bArr2[5] = (byte) dataFrame.getPayload().length;
            bArr = bArr2;
        } else if (length == 21) {
            byte[] bArr3 = new byte[]{(byte) -80, (byte) 6, (byte) 0, (byte) -1, (byte) 0, (byte) 2, (byte) -1, (byte) -1, (byte) 0, (byte) 0};
            appendChecksum(bArr3);
            sendRaw(2816, 0, bArr3, 300);
            bArr3 = new byte[]{(byte) 126, (byte) -1, (byte) -63, (byte) 6, (byte) -128, (byte) 12, (byte) 0, (byte) 3, (byte) 1, (byte) 0, (byte) 0};
            appendChecksum(bArr3);
            sendRaw(2816, 0, bArr3, 300);
            fillCache(2, (int) 2816);
            fillCache(3, (int) 2816);
            setData(i, length, dataFrame.getPayload());
            return ByteUtils.shortToBytes(0);
        } else {
            bArr2[0] = (byte) -80;
            bArr2[1] = (byte) 6;
            idBytes = ByteUtils.intToBytes(intValue);
            bArr2[2] = idBytes[2];
            bArr2[3] = idBytes[3];
            bArr2[4] = 0;
            bArr2[5] = (byte) dataFrame.getPayload().length;
            bArr = bArr2;
        }
        sendWithTimeout(port, peer, bArr, intValue, dataFrame, frame);
        return null;
    }

    @Override
    public void sendData(int i, int i2, int i3, byte[] bArr) {
        updateConnectState(i, 2816, true);
        if (bArr == null || bArr.length < 4) {
            return;
        }
        if ((bArr[0] & 255) == 176 && bArr[1] == 3 && bArr[3] == 88) {
            HashMap<Integer, byte[]> hashMap = new HashMap<>();
            HashMap<Integer, byte[]> cached = this.dataTable.get(Integer.valueOf(2816));
            if (cached == null || bArr[3] < 88 || bArr.length < 92) {
                return;
            }
            swapValue(cached, hashMap, 4371, new byte[]{bArr[4], bArr[5]});
            swapValue(cached, hashMap, 4369, new byte[]{bArr[6], bArr[7]});
            swapValue(cached, hashMap, 4372, new byte[]{bArr[8], bArr[9]});
            swapValue(cached, hashMap, 4373, new byte[]{bArr[10], bArr[11]});
            swapValue(cached, hashMap, 4374, new byte[]{bArr[12], bArr[13]});
            swapValue(cached, hashMap, 4375, new byte[]{bArr[14], bArr[15]});
            swapValue(cached, hashMap, 4376, new byte[]{bArr[16], bArr[17]});
            swapValue(cached, hashMap, 4357, new byte[]{bArr[18], bArr[19]});
            swapValue(cached, hashMap, 4358, new byte[]{bArr[20], bArr[21]});
            swapValue(cached, hashMap, 4359, new byte[]{bArr[22], bArr[23]});
            swapValue(cached, hashMap, 4360, new byte[]{bArr[24], bArr[25]});
            swapValue(cached, hashMap, 4361, new byte[]{bArr[26], bArr[27]});
            swapValue(cached, hashMap, 4111, new byte[]{bArr[28], bArr[29]});
            swapValue(cached, hashMap, 4377, new byte[]{bArr[30], bArr[31]});
            swapValue(cached, hashMap, 4378, new byte[]{bArr[32], bArr[33]});
            swapValue(cached, hashMap, 4355, new byte[]{bArr[36], bArr[37], bArr[38], bArr[39]});
            if (!Arrays.equals(hashMap.get(4355), cached.get(4355))) {
                this.pollRetries = 0;
                if (this.handler.hasMessages(2)) {
                    this.handler.removeMessages(2);
                }
            }
            swapValue(cached, hashMap, 4362, new byte[]{bArr[40], bArr[41]});
            swapValue(cached, hashMap, 4363, new byte[]{bArr[42], bArr[43]});
            swapValue(cached, hashMap, 4364, new byte[]{bArr[44], bArr[45]});
            swapValue(cached, hashMap, 4370, new byte[]{bArr[50], bArr[51]});
            swapValue(cached, hashMap, 4368, new byte[]{bArr[52], bArr[53]});
            if ((cached.get(256)[0] & 255) == 255) {
                swapValue(cached, hashMap, 256, new byte[]{1});
            }
            swapValue(cached, hashMap, 4352, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[54], bArr[55]}))[1]});
            swapValue(cached, hashMap, 4353, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[56], bArr[57]}))[1]});
            swapValue(cached, hashMap, 4354, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[58], bArr[59]}))[1]});
            swapValue(cached, hashMap, 4096, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[60], bArr[61]}))[1]});
            swapValue(cached, hashMap, 4097, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[62], bArr[63]}))[1]});
            swapValue(cached, hashMap, 4098, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[64], bArr[65]}))[1]});
            swapValue(cached, hashMap, 4099, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[66], bArr[67]}))[1]});
            swapValue(cached, hashMap, 4100, new byte[]{ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{bArr[68], bArr[69]}))[1]});
            swapValue(cached, hashMap, 4356, new byte[]{bArr[86], bArr[87], bArr[88], bArr[89]});
            if (!Arrays.equals(hashMap.get(4356), cached.get(4356))) {
                this.pollRetries = 0;
                if (this.handler.hasMessages(2)) {
                    this.handler.removeMessages(2);
                }
            }
            swapValue(cached, hashMap, 4365, new byte[]{bArr[90], bArr[91]});
            // Each set flag bit that has a code adds a 16-byte record to item 4110
            byte[] bArr2 = new byte[160];
            byte[] bArr3 = cached.get(4355);
            byte[] bArr4 = cached.get(4356);
            String[] strArr = new String[]{"", "8003", "8004", "", "8005", "8006", "", "8007", "8008", "", "8010", "8011", "8012", "", "8013", "8014", "8015", "8016", "", "8017", "", "8028", "8027", ""};
            String[] strArr2 = new String[]{"", "", "", "", "", "8030", "8031", "", "8032"};
            int bytesToInt = ByteUtils.bytesToInt(bArr3) >> 8;
            i3 = 0;
            int i4 = 0;
            while (i3 < 24) {
                if ((bytesToInt & 1) == 1) {
                    String str = strArr[i3];
                    if (!str.equals("") && i4 * 16 < bArr2.length) {
                        byte[] deviceIdBytes = ByteUtils.intToBytes(2816);
                        System.arraycopy(deviceIdBytes, 0, bArr2, i4 * 16, 4);
                        System.arraycopy(ByteUtils.intToBytes(Integer.parseInt(str)), 0, bArr2, (i4 * 16) + 4, 4);
                        i4++;
                    }
                }
                bytesToInt >>= 1;
                i3++;
            }
            i3 = ByteUtils.bytesToInt(bArr4) >> 16;
            bytesToInt = i4;
            i4 = 0;
            while (i4 < 9) {
                if ((i3 & 1) == 1) {
                    String str2 = strArr2[i4];
                    if (!str2.equals("") && bytesToInt * 16 < bArr2.length) {
                        byte[] deviceIdBytes = ByteUtils.intToBytes(2816);
                        System.arraycopy(deviceIdBytes, 0, bArr2, bytesToInt * 16, 4);
                        System.arraycopy(ByteUtils.intToBytes(Integer.parseInt(str2)), 0, bArr2, (bytesToInt * 16) + 4, 4);
                        bytesToInt++;
                    }
                }
                i3 >>= 1;
                i4++;
            }
            swapValue(cached, hashMap, 4110, bArr2);
            sendChanges(hashMap, (int) 2816);
            return;
        } else if ((bArr[0] & 255) == 176 && bArr[1] == 3 && bArr[3] == 110) {
            if (this.handler.hasMessages(1)) {
                this.bootRetries = 3;
                this.handler.removeMessages(1);
            }
            HashMap<Integer, byte[]> hashMap2 = new HashMap<>();
            HashMap<Integer, byte[]> cached2 = this.dataTable.get(Integer.valueOf(2816));
            if (cached2 == null || bArr[3] < 110 || bArr.length < 114) {
                return;
            }
            swapValue(cached2, hashMap2, 8, new byte[]{bArr[4], bArr[5]});
            swapValue(cached2, hashMap2, 9, new byte[]{bArr[6], bArr[7]});
            swapValue(cached2, hashMap2, 14, new byte[]{bArr[10], bArr[11]});
            swapValue(cached2, hashMap2, 11, new byte[]{bArr[14], bArr[15]});
            swapValue(cached2, hashMap2, 0, new byte[]{bArr[48], bArr[49]});
            swapValue(cached2, hashMap2, 1, new byte[]{bArr[50], bArr[51]});
            swapValue(cached2, hashMap2, 2, new byte[]{bArr[52], bArr[53]});
            swapValue(cached2, hashMap2, 3, new byte[]{bArr[54], bArr[55]});
            swapValue(cached2, hashMap2, 4, new byte[]{bArr[56], bArr[57]});
            swapValue(cached2, hashMap2, 5, new byte[]{bArr[58], bArr[59]});
            swapValue(cached2, hashMap2, 6, new byte[]{bArr[60], bArr[61]});
            swapValue(cached2, hashMap2, 7, new byte[]{bArr[62], bArr[63]});
            swapValue(cached2, hashMap2, 10, new byte[]{bArr[42], bArr[43]});
            swapValue(cached2, hashMap2, 12, new byte[]{bArr[18], bArr[19]});
            swapValue(cached2, hashMap2, 13, new byte[]{bArr[20], bArr[21]});
            swapValue(cached2, hashMap2, 15, new byte[]{bArr[108], bArr[109]});
            swapValue(cached2, hashMap2, 16, new byte[]{bArr[110], bArr[111]});
            swapValue(cached2, hashMap2, 17, new byte[]{bArr[112], bArr[113]});
            sendChanges(hashMap2, (int) 2816);
            return;
        } else if ((bArr[0] & 255) == 176 && bArr[1] == 6) {
            handleAck(bArr);
            this.bootRetries = 0;
            if (this.handler.hasMessages(1)) {
                this.handler.removeMessages(1);
            }
            sendStartCommand();
            return;
        } else if ((bArr[0] & 255) == 176 && bArr[1] == 16) {
            handleAck(bArr);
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
    public void fillGroup0(int i, HashMap<Integer, byte[]> hashMap) {
        for (int i2 = 4096; i2 <= 4109; i2++) {
            hashMap.put(i2, new byte[1]);
        }
        byte[] bArr = new byte[160];
        // Current local time in seconds
        byte[] intToBytes = ByteUtils.intToBytes((int) ((System.currentTimeMillis() + ((long) TimeZone.getDefault().getRawOffset())) / 1000));
        byte[] intToBytes2 = ByteUtils.intToBytes(8001);
        System.arraycopy(new byte[]{(byte) 0, (byte) 0, (byte) 11, (byte) 0, intToBytes2[0], intToBytes2[1], intToBytes2[2], intToBytes2[3], intToBytes[0], intToBytes[1], intToBytes[2], intToBytes[3], (byte) 0, (byte) 0, (byte) 0, (byte) 1}, 0, bArr, 0, 16);
        hashMap.put(4110, bArr);
        hashMap.put(4111, new byte[2]);
        hashMap.put(4112, new byte[1]);
    }

    @Override
    public void fillGroup1(int i, HashMap<Integer, byte[]> hashMap) {
        int i2 = 4352;
        while (i2 <= 4354) {
            hashMap.put(i2, new byte[1]);
            i2++;
        }
        hashMap.put(4355, new byte[4]);
        hashMap.put(4356, new byte[4]);
        for (i2 = 4357; i2 <= 4378; i2++) {
            hashMap.put(i2, new byte[2]);
        }
    }

    @Override
    public void fillGroup2(int i, HashMap<Integer, byte[]> hashMap) {
        for (int i2 = 0; i2 <= 19; i2++) {
            hashMap.put(i2, new byte[2]);
        }
        hashMap.put(20, new byte[4]);
        hashMap.put(21, new byte[1]);
    }

    @Override
    public void fillGroup3(int i, HashMap<Integer, byte[]> hashMap) {
        int i2 = 256;
        while (i2 <= 261) {
            hashMap.put(i2, new byte[]{(byte) 1});
            i2++;
        }
        hashMap.put(257, new byte[]{(byte) 13});
        int i3 = 262;
        while (i3 <= 264) {
            hashMap.put(i3, new byte[]{(byte) 84, (byte) 65, (byte) 78, (byte) 75, (byte) 32, (byte) (i3 - 6 + 49), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
            i3++;
        }
        hashMap.put(265, new byte[]{(byte) 71, (byte) 114, (byte) 101, (byte) 121, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
        hashMap.put(266, ByteUtils.shortToBytes(75));
        hashMap.put(267, ByteUtils.shortToBytes(25));
        hashMap.put(268, ByteUtils.shortToBytes(75));
        hashMap.put(269, ByteUtils.shortToBytes(25));
        hashMap.put(270, ByteUtils.shortToBytes(75));
        hashMap.put(271, ByteUtils.shortToBytes(25));
        hashMap.put(272, ByteUtils.shortToBytes(75));
        hashMap.put(273, ByteUtils.shortToBytes(25));
        for (int i4 = 274; i4 <= 283; i4++) {
            hashMap.put(i4, new byte[40]);
        }
        for (int i5 = 284; i5 <= 293; i5++) {
            hashMap.put(i5, new byte[2]);
        }
        hashMap.put(294, new byte[1]);
        hashMap.put(295, new byte[2]);
        hashMap.put(296, new byte[2]);
    }

    @Override
    public void cacheGroup4(int i) {
        HashMap<Integer, Integer> hashMap = new HashMap<>();
        hashMap.put(MapPutUtil.putAndReturn(7, hashMap, MapPutUtil.putAndReturn(66, hashMap, MapPutUtil.putAndReturn(65, hashMap, MapPutUtil.putAndReturn(64, hashMap, MapPutUtil.putAndReturn(15, hashMap, MapPutUtil.putAndReturn(20, hashMap, MapPutUtil.putAndReturn(19, hashMap, MapPutUtil.putAndReturn(17, hashMap, MapPutUtil.putAndReturn(31, hashMap, MapPutUtil.putAndReturn(13, hashMap, MapPutUtil.putAndReturn(12, hashMap, MapPutUtil.putAndReturn(41, hashMap, MapPutUtil.putAndReturn(40, hashMap, MapPutUtil.putAndReturn(39, hashMap, MapPutUtil.putAndReturn(38, hashMap, MapPutUtil.putAndReturn(37, hashMap, MapPutUtil.putAndReturn(36, hashMap, MapPutUtil.putAndReturn(35, hashMap, MapPutUtil.putAndReturn(34, hashMap, MapPutUtil.putAndReturn(521, hashMap, MapPutUtil.putAndReturn(517, hashMap, MapPutUtil.putAndReturn(270, hashMap, MapPutUtil.putAndReturn(519, hashMap, MapPutUtil.putAndReturn(516, hashMap, MapPutUtil.putAndReturn(295, hashMap, MapPutUtil.putAndReturn(294, hashMap, MapPutUtil.putAndReturn(293, hashMap, MapPutUtil.putAndReturn(292, hashMap, MapPutUtil.putAndReturn(291, hashMap, MapPutUtil.putAndReturn(290, hashMap, MapPutUtil.putAndReturn(289, hashMap, MapPutUtil.putAndReturn(288, hashMap, MapPutUtil.putAndReturn(287, hashMap, MapPutUtil.putAndReturn(286, hashMap, MapPutUtil.putAndReturn(285, hashMap, MapPutUtil.putAndReturn(284, hashMap, MapPutUtil.putAndReturn(283, hashMap, MapPutUtil.putAndReturn(282, hashMap, MapPutUtil.putAndReturn(281, hashMap, MapPutUtil.putAndReturn(280, hashMap, 8192, 8193), 8194), 8195), 8196), 8197), 8198), 8199), 8200), 8201), 8202), 8203), 8204), 8205), 8206), 8207), 8208), 8209), 8210), 8211), 8212), 0), 1), 2), 3), 4), 5), 6), 7), 8), 9), 10), 11), 12), 13), 14), 15), 16), 17), 20), 21), 255);
        this.versionTable.put(i, hashMap);
    }

    @Override
    public boolean checkState(int i) {
        return false;
    }

    @Override
    public Integer getFlag(int i) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public void onConnectChanged(int i, int i2, boolean z) {
        if (z) {
            if (i != 0) {
                this.bootRetries = 0;
                sendStartCommand();
                HashMap<Integer, byte[]> hashMap = new HashMap<>();
                HashMap<Integer, byte[]> cached = this.dataTable.get(i2);
                if (cached != null) {
                    swapValue(cached, hashMap, 4110, new byte[160]);
                    sendChanges(hashMap, i2);
                    return;
                }
                return;
            }
            return;
        }
        if (ItemRegistry.getInstance() != null) {
            ItemRegistry.getInstance().nodeMap.remove(Integer.valueOf(2816));
        }
        if (i != 0) {
            fillCache(1, i2);
            fillCache(0, i2);
            fillCache(2, i2);
        }
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }
}
