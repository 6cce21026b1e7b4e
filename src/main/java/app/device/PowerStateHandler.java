/*
 * Singleton device handler whose frame ids 0x0637 and 0x0638 map to row 0x4c00 through getIdMap.
 * sendData unpacks the first three bytes of frame 0x0637 into one-byte fields 0x1000..0x100e and
 * hands the collected map to sendChanges. cacheGroup4 builds the per-id map that buildPacket looks
 * up by frame id and field before forwarding on CAN ports. parseResponse stores incoming field
 * values and raises the counter byte at 0x112 whenever a value at or below 0x111 differs from the
 * stored one.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import command.CommandEntry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PowerStateHandler extends BaseDevice {
    public static volatile PowerStateHandler instance;

    public PowerStateHandler(Context context) {
        super(context);
    }

    /**
     * Double-checked locking on the volatile field creates the handler once until release clears
     * it. The context is used only by the call that creates the instance; later calls ignore their
     * argument.
     */
    public static PowerStateHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (PowerStateHandler.class) {
                if (instance == null) {
                    instance = new PowerStateHandler(context);
                }
            }
        }
        return instance;
    }

    @Override // device.base.BaseDevice
    public void fillGroup0(int groupNumber, HashMap<Integer, byte[]> map) {
        // Group 0 holds 4096..4110, that is 0x1000..0x100e, one byte each: the same keys sendData
        // writes from frame 0x0637.
        for (int i = 4096; i <= 4110; i++) {
            map.put(Integer.valueOf(i), new byte[1]);
        }
    }

    @Override // device.base.BaseDevice
    public void fillGroup1(int groupNumber, HashMap<Integer, byte[]> map) {
    }

    @Override // device.base.BaseDevice
    public void fillGroup2(int groupNumber, HashMap<Integer, byte[]> map) {

    }

    @Override // device.base.BaseDevice
    public void fillGroup3(int groupNumber, HashMap<Integer, byte[]> map) {
        // Group 3 layout: 0x100..0x108 take 40 bytes each, 0x109..0x111 two bytes each, and 0x112
        // a single byte that parseResponse uses as its change counter.
        for (int i = 256; i <= 264; i++) {
            map.put(i, new byte[40]);
        }
        for (int i = 265; i <= 273; i++) {
            map.put(i, new byte[2]);

        }
        map.put(274, new byte[1]);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Both ids resolve to row 0x4c00. Calling getIdMap again overwrites the same two keys, so
        // repeated calls leave the table as it was.
        flagTable.put(0x0637, 0x4c00);
        flagTable.put(0x0638, 0x4c00);

        return flagTable;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override // device.base.BaseDevice
    public void cacheGroup4(int param) {
        // Twelve nested putAndReturn calls pass the map with 0x405b..0x4066 and 0x2000..0x200c,
        // innermost first. The outermost result becomes the key under which 0x4067 is put, and the
        // map is stored in versionTable under param for buildPacket.
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(MapPutUtil.putAndReturn(0x4066, map,
                MapPutUtil.putAndReturn(0x4065, map,
                MapPutUtil.putAndReturn(0x4064, map,
                MapPutUtil.putAndReturn(0x4063, map,
                MapPutUtil.putAndReturn(0x4062, map,
                MapPutUtil.putAndReturn(0x4061, map,
                MapPutUtil.putAndReturn(0x4060, map,
                MapPutUtil.putAndReturn(0x405f, map,
                MapPutUtil.putAndReturn(0x405e, map, MapPutUtil.putAndReturn(0x405d, map, MapPutUtil.putAndReturn(0x405c, map, MapPutUtil.putAndReturn(0x405b, map, 0x2000, 0x2001), 0x2002), 0x2003), 0x2004),
                0x2005), 0x2006), 0x2007), 0x2008), 0x2009), 0x200a), 0x200b), 0x200c), 0x4067);
        versionTable.put(param, map);
    }

    @Override // device.base.BaseDevice
    public byte[] buildPacket(BasePort port, BasePort port2, DataFrame dataFrame, Frame newFrame) {
        // Precondition: cacheGroup4 must have run for this frame id, and its getLength value must
        // be a key of that map. Otherwise unboxing the lookup to int throws NullPointerException.
        int deviceType = dataFrame.getId();
        int field = dataFrame.getLength();
        int tempCmd = versionTable.get(deviceType).get(field);
        // Only CAN ports forward the looked-up command, and they return null. Every other port
        // gets shortToBytes(3) and nothing is forwarded.
        if ((port instanceof SocketCanPort) || (port instanceof CanPort)) {
            forwardCommand(port, port2, tempCmd, dataFrame, newFrame);
            return null;
        }
        return ByteUtils.shortToBytes(3);
    }

    @Override // device.base.BaseDevice
    public byte[] parseResponse(DataFrame dataFrame) {
        int id = dataFrame.getId();
        int field = dataFrame.getLength();
        byte[] payload = dataFrame.getPayload();
        HashMap<Integer, byte[]> values = (HashMap<Integer, byte[]>) getDataTable().get(id);
        // A value aimed at the counter field itself is answered with shortToBytes(3) and not
        // stored.
        if (field == 0x0112) {
            return ByteUtils.shortToBytes(3);
        }
        // field 0x112 counts how often the fields up to 0x111 changed
        if (field <= 0x0111) {
            byte[] payloadOld = values.get(field);
            // Contents are compared through Arrays.toString, so equal bytes in a new array count
            // as no change. A field with no stored value prints as "null" and counts as changed.
            // Example: stored {0,1} and new {0,2} raise the counter from 5 to 6. The byte counter
            // wraps from 127 to -128.
            if (!Arrays.toString(payloadOld).equals(Arrays.toString(payload))) {
                byte tempCount = values.get(0x112)[0];
                tempCount += 1;
                setData(id, 0x112, new byte[]{tempCount});
            }
        }
        // The put comes after the comparison, which needs the previous array. Every field except
        // 0x112 ends here with shortToBytes(0).
        values.put(field, payload);
        return ByteUtils.shortToBytes(0);
    }

    @Override // device.base.BaseDevice
    public List<Byte> buildCommand(int id) {
        return null;
    }

    @Override // device.base.BaseDevice
    public void handleOtherMessage(Message msg) {
        int what = msg.what;
    }

    @Override // device.base.BaseDevice
    public Integer getFlag(int i2) {
        // Returns null for any id not present in flagTable.
        return (Integer) this.flagTable.get(Integer.valueOf(i2));
    }

    @Override // device.base.BaseDevice
    public CommandEntry getResponse(int i, int i2) {
        return null;
    }

    @Override // device.base.BaseDevice
    public void release() {
        super.release();
        // Clearing the singleton makes the next getInstance build a fresh handler.
        instance = null;
    }

    @Override // device.base.BaseDevice
    public boolean checkState(int id) {

        return false;
    }

    @Override // device.base.BaseDevice
    public void onConnectChanged(int type, int port, boolean state) {
    }

    @Override // device.base.BaseDevice
    public void sendData(int devIndex, int id, int field, byte[] payload) {
        // Only device index 0 with frame 0x0637 is unpacked; 0x0638 is not, although getIdMap maps
        // it. The id argument is not used, and the target row is always 0x4c00. The method returns
        // early while that row is absent from dataTable.
        if (devIndex == 0 && field == 0x0637) {
            HashMap<Integer, byte[]> map = new HashMap<>();
            byte[] buf;
            HashMap<Integer, byte[]> send = dataTable.get(0x4c00);
            if (send == null) {
                return;
            }
            // payload must hold at least three bytes; buf[2] is the last one read.
            buf = payload;
            // unpack the status bits of the frame into fields 0x1000..0x100e
            swapValue(send, map, 0x1000, new byte[]{(byte) ((buf[0] >> 1) & 0x01)});
            // Bit 0 of buf[0] is skipped, and bits 1..7 become 0x1000..0x1006. Each is masked to 0
            // or 1, so the sign extension of the byte never leaks in.
            swapValue(send, map, 0x1001, new byte[]{(byte) ((buf[0] >> 2) & 0x01)});
            swapValue(send, map, 0x1002, new byte[]{(byte) ((buf[0] >> 3) & 0x01)});
            swapValue(send, map, 0x1003, new byte[]{(byte) ((buf[0] >> 4) & 0x01)});
            swapValue(send, map, 0x1004, new byte[]{(byte) ((buf[0] >> 5) & 0x01)});
            swapValue(send, map, 0x1005, new byte[]{(byte) ((buf[0] >> 6) & 0x01)});
            swapValue(send, map, 0x1006, new byte[]{(byte) ((buf[0] >> 7) & 0x01)});
            // 0x1007 takes bits 7 and 8 of the 16-bit value that ByteUtils.bytesToShort builds
            // from buf[0] and buf[1].
            swapValue(send, map, 0x1007, new byte[]{(byte) ((ByteUtils.bytesToShort(new byte[]{buf[0], buf[1]}) >> 7) & 0x03)});
            // buf[1] splits into 2-bit fields at bits 0, 2 and 4 plus a 1-bit field at bit 6. For
            // example, buf[1]=0x1B gives 0x1008=3, 0x1009=2, 0x100a=1 and 0x100b=0.
            swapValue(send, map, 0x1008, new byte[]{(byte) (buf[1] & 0x03)});
            swapValue(send, map, 0x1009, new byte[]{(byte) ((buf[1] >> 2) & 0x03)});
            swapValue(send, map, 0x100a, new byte[]{(byte) ((buf[1] >> 4) & 0x03)});
            swapValue(send, map, 0x100b, new byte[]{(byte) ((buf[1] >> 6) & 0x01)});
            // Only the low three bits of buf[2] are used, for 0x100c..0x100e.
            swapValue(send, map, 0x100c, new byte[]{(byte) (buf[2] & 0x01)});
            swapValue(send, map, 0x100d, new byte[]{(byte) ((buf[2] >> 1) & 0x01)});
            swapValue(send, map, 0x100e, new byte[]{(byte) ((buf[2] >> 2) & 0x01)});
            // The map filled by the swapValue calls goes out in one sendChanges call for row
            // 0x4c00.
            sendChanges(map, 0x4c00);
        }
    }

}
