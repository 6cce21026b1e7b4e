package app.device;

import android.content.Context;
import android.os.Message;

import device.base.BaseDevice;
import device.base.BasePort;
import command.CommandEntry;
import app.protocol2.Frame;
import app.protocol.DataFrame;
import app.util.ByteUtils;

import java.util.HashMap;
import java.util.List;

public class SensorCache extends BaseDevice {
    public static volatile SensorCache instance = null;

    public SensorCache(Context context) {
        super(context);
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    public static SensorCache getInstance(Context context) {
        if (instance == null) {
            synchronized (SensorCache.class) {
                if (instance == null) {
                    instance = new SensorCache(context);
                }
            }
        }
        return instance;
    }

    @Override
    public CommandEntry getResponse(int i, int i2) {
        return null;
    }

    @Override
    public List<Byte> buildCommand(int i) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public void handleOtherMessage(Message message) {
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort peer, DataFrame dataFrame, Frame frame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public void sendData(int i, int i2, int i3, byte[] bArr) {
        switch (i) {
            case 0:
                if (bArr == null || bArr.length < 8) {
                    return;
                }
                switch (i3) {
                    case 1760:
                        HashMap<Integer, byte[]> hashMap = new HashMap<>();
                        HashMap<Integer, byte[]> cached = this.dataTable.get(i2);
                        if (cached == null) {
                            return;
                        }
                        swapValue(cached, hashMap, 4097, new byte[]{bArr[0], bArr[1]});
                        swapValue(cached, hashMap, 4098, new byte[]{bArr[2], bArr[3]});
                        swapValue(cached, hashMap, 4099, new byte[]{bArr[4], bArr[5]});
                        swapValue(cached, hashMap, 4100, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{bArr[6], bArr[7]}) - 30000)));
                        sendChanges(hashMap, i2);
                        return;
                    case 1761:
                        HashMap<Integer, byte[]> hashMap2 = new HashMap<>();
                        HashMap<Integer, byte[]> cached2 = this.dataTable.get(i2);
                        if (cached2 == null) {
                            return;
                        }
                        swapValue(cached2, hashMap2, 4101, new byte[]{bArr[0], bArr[1]});
                        swapValue(cached2, hashMap2, 4102, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{bArr[2], bArr[3]}) - 40)));
                        swapValue(cached2, hashMap2, 4103, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{bArr[4], bArr[5]}) - 40)));
                        swapValue(cached2, hashMap2, 4104, new byte[]{bArr[6], bArr[7]});
                        sendChanges(hashMap2, i2);
                        return;
                    case 1762:
                        putQuadSamples(i2, 4105, bArr);
                        return;
                    case 1763:
                        putQuadSamples(i2, 4109, bArr);
                        return;
                    case 1764:
                        putQuadSamples(i2, 4113, bArr);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public final void putQuadSamples(int i, int i2, byte[] bArr) {
        HashMap<Integer, byte[]> hashMap = new HashMap<>();
        HashMap<Integer, byte[]> hashMap2 = this.dataTable.get(i);
        if (hashMap2 == null || bArr == null || bArr.length < 8) {
            return;
        }
        swapValue(hashMap2, hashMap, i2, new byte[]{bArr[0], bArr[1]});
        swapValue(hashMap2, hashMap, i2 + 1, new byte[]{bArr[2], bArr[3]});
        swapValue(hashMap2, hashMap, i2 + 2, new byte[]{bArr[4], bArr[5]});
        swapValue(hashMap2, hashMap, i2 + 3, new byte[]{bArr[6], bArr[7]});
        sendChanges(hashMap, i);
    }

    @Override
    public void fillGroup0(int i, HashMap<Integer, byte[]> hashMap) {
        hashMap.put(4096, new byte[1]);
        for (int i2 = 4097; i2 <= 4116; i2++) {
            hashMap.put(i2, new byte[2]);
        }
    }

    @Override
    public void fillGroup1(int i, HashMap<Integer, byte[]> hashMap) {
    }

    @Override
    public void fillGroup2(int i, HashMap<Integer, byte[]> hashMap) {
    }

    @Override
    public void fillGroup3(int i, HashMap<Integer, byte[]> hashMap) {
    }

    @Override
    public void cacheGroup4(int i) {
    }

    @Override
    public boolean checkState(int i) {
        return false;
    }

    @Override
    public Integer getFlag(int i) {
        return this.flagTable.get(i);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        for (int i = 1760; i <= 1764; i++) {
            this.flagTable.put(i, Integer.valueOf(28672));
        }
        return this.flagTable;
    }

    @Override
    public void onConnectChanged(int i, int i2, boolean z) {
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }
}
