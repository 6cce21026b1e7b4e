/*
 * Caches readings from five CAN frame ids, 1760 to 1764, as two-byte items 4097 to 4116 in the
 * per-id dataTable, and gives no commands or responses of its own. getIdMap marks those frame ids
 * with flag 28672 in flagTable, and fillGroup0 creates the item slots. sendData splits each
 * eight-byte frame into four values and passes each to swapValue against the cached map, then
 * hands the collected changes to sendChanges. One instance is shared through getInstance until
 * release clears it.
 */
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

    /**
     * Double-checked locking on the volatile field builds one instance; the context from the first
     * call is kept and later contexts are ignored.
     */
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
    public CommandEntry getResponse(int id, int sessionId) {
        return null;
    }

    @Override
    public List<Byte> buildCommand(int code) {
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
    public void sendData(int type, int id, int canId, byte[] data) {
        switch (type) {
            case 0:
                // Only type 0 frames of at least eight bytes are decoded, since every case reads
                // indexes 0 to 7.
                if (data == null || data.length < 8) {
                    return;
                }
                switch (canId) {
                    case 1760:
                        HashMap<Integer, byte[]> changes = new HashMap<>();
                        // An id with no entry in dataTable gets nothing published.
                        HashMap<Integer, byte[]> cached = this.dataTable.get(id);
                        if (cached == null) {
                            return;
                        }
                        swapValue(cached, changes, 4097, new byte[]{data[0], data[1]});
                        swapValue(cached, changes, 4098, new byte[]{data[2], data[3]});
                        swapValue(cached, changes, 4099, new byte[]{data[4], data[5]});
                        // The last field is offset by 30000, so a raw 30250 is stored as 250,
                        // while a raw -10000 gives -40000, which the short cast wraps to 25536.
                        swapValue(cached, changes, 4100, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{data[6], data[7]}) - 30000)));
                        sendChanges(changes, id);
                        return;
                    case 1761:
                        HashMap<Integer, byte[]> changes2 = new HashMap<>();
                        HashMap<Integer, byte[]> cached2 = this.dataTable.get(id);
                        if (cached2 == null) {
                            return;
                        }
                        swapValue(cached2, changes2, 4101, new byte[]{data[0], data[1]});
                        // Both middle fields drop 40, so a raw 65 becomes 25 and a raw 10 becomes
                        // -30.
                        swapValue(cached2, changes2, 4102, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{data[2], data[3]}) - 40)));
                        swapValue(cached2, changes2, 4103, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{data[4], data[5]}) - 40)));
                        swapValue(cached2, changes2, 4104, new byte[]{data[6], data[7]});
                        sendChanges(changes2, id);
                        return;
                    case 1762:
                        // Frames 1762, 1763 and 1764 fill blocks of four: 4105–4108, 4109–4112 and
                        // 4113–4116. The last block ends at the last slot fillGroup0 creates.
                        putQuadSamples(id, 4105, data);
                        return;
                    case 1763:
                        putQuadSamples(id, 4109, data);
                        return;
                    case 1764:
                        putQuadSamples(id, 4113, data);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public final void putQuadSamples(int id, int firstItem, byte[] data) {
        HashMap<Integer, byte[]> changes = new HashMap<>();
        HashMap<Integer, byte[]> cached = this.dataTable.get(id);
        // The null and length checks are repeated here, so direct callers get the same guard as
        // sendData.
        if (cached == null || data == null || data.length < 8) {
            return;
        }
        swapValue(cached, changes, firstItem, new byte[]{data[0], data[1]});
        swapValue(cached, changes, firstItem + 1, new byte[]{data[2], data[3]});
        swapValue(cached, changes, firstItem + 2, new byte[]{data[4], data[5]});
        swapValue(cached, changes, firstItem + 3, new byte[]{data[6], data[7]});
        sendChanges(changes, id);
    }

    @Override
    public void fillGroup0(int group, HashMap<Integer, byte[]> target) {
        // Item 4096 gets a one-byte slot and 4097 to 4116 get twenty two-byte slots, the ones
        // sendData writes; the group argument is not used.
        target.put(4096, new byte[1]);
        for (int item = 4097; item <= 4116; item++) {
            target.put(item, new byte[2]);
        }
    }

    @Override
    public void fillGroup1(int group, HashMap<Integer, byte[]> target) {
    }

    @Override
    public void fillGroup2(int group, HashMap<Integer, byte[]> target) {
    }

    @Override
    public void fillGroup3(int group, HashMap<Integer, byte[]> target) {
    }

    @Override
    public void cacheGroup4(int group) {
    }

    @Override
    public boolean checkState(int canId) {
        return false;
    }

    @Override
    public Integer getFlag(int canId) {
        return this.flagTable.get(canId);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Each call rewrites the same five entries in the shared flagTable, so getFlag returns
        // 28672 for these frame ids only after getIdMap has run.
        for (int i = 1760; i <= 1764; i++) {
            this.flagTable.put(i, Integer.valueOf(28672));
        }
        return this.flagTable;
    }

    @Override
    public void onConnectChanged(int type, int id, boolean connected) {
    }

    @Override
    public void release() {
        super.release();
        // Clearing the static reference after the base release lets the next getInstance build a
        // new instance.
        instance = null;
    }
}
