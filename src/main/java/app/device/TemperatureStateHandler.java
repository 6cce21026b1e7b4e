/*
 * Singleton device handler that declares fields 0x1000..0x1006 in group 0 and maps frames 0x0655
 * and 0x0656 to row 0x800c00 in getIdMap. Only frame 0x0655 from device 0 is unpacked. Its five
 * payload bytes become four 3-bit fields, a scaled 12-bit reading and a 2-bit field, and the
 * collected map goes to sendChanges. cacheGroup4 builds the map that buildPacket consults before
 * forwarding on CAN ports, while parseResponse answers every frame with shortToBytes(3).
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

import java.util.HashMap;
import java.util.List;

public class TemperatureStateHandler extends BaseDevice {
    public static volatile TemperatureStateHandler instance;

    public TemperatureStateHandler(Context context) {
        super(context);
    }

    public static TemperatureStateHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (TemperatureStateHandler.class) {
                if (instance == null) {
                    instance = new TemperatureStateHandler(context);
                }
            }
        }
        return instance;
    }

    @Override // device.base.BaseDevice
    public void fillGroup0(int groupNumber, HashMap<Integer, byte[]> map) {
        // 0x1000..0x1004 and 0x1006 take one byte each; 0x1005, which holds the scaled reading,
        // takes two.
        for (int i = 4096; i <= 4100; i++) {
            map.put(Integer.valueOf(i), new byte[1]);
        }
        map.put(Integer.valueOf(4101), new byte[2]);
        map.put(Integer.valueOf(4102), new byte[1]);
    }

    @Override // device.base.BaseDevice
    public void fillGroup1(int groupNumber, HashMap<Integer, byte[]> map) {
    }

    @Override // device.base.BaseDevice
    public void fillGroup2(int groupNumber, HashMap<Integer, byte[]> map) {
    }

    @Override // device.base.BaseDevice
    public void fillGroup3(int groupNumber, HashMap<Integer, byte[]> map) {
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Both ids share row 0x800c00, and repeated calls overwrite the same two keys.
        flagTable.put(0x0655, 0x800c00);
        flagTable.put(0x0656, 0x800c00);
        return flagTable;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override // device.base.BaseDevice
    public void cacheGroup4(int param) {
        // Five nested putAndReturn calls pass the map with 0x415e..0x4162 and 0x1001..0x1006. The
        // outermost result is the key for 0x4163, and the map is stored under param for
        // buildPacket.
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(MapPutUtil.putAndReturn(0x4162, map,
                MapPutUtil.putAndReturn(0x4161, map, MapPutUtil.putAndReturn(0x4160, map, MapPutUtil.putAndReturn(0x415f, map, MapPutUtil.putAndReturn(0x415e, map, 0x1001, 0x1002), 0x1003), 0x1004), 0x1005),
                0x1006), 0x4163);
        versionTable.put(param, map);
    }

    @Override // device.base.BaseDevice
    public byte[] buildPacket(BasePort port, BasePort port2, DataFrame frame, Frame newFrame) {
        int id = frame.getId();
        int field = frame.getLength();
        // Precondition: versionTable must hold this frame id with its getLength value as a key.
        // Otherwise the int unboxing throws NullPointerException.
        int cmd = versionTable.get(id).get(field);
        if ((port instanceof SocketCanPort) || (port instanceof CanPort)) {
            forwardCommand(port, port2, cmd, frame, newFrame);
            return null;
        }
        return ByteUtils.shortToBytes(3);
    }

    @Override // device.base.BaseDevice
    public byte[] parseResponse(DataFrame frame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override // device.base.BaseDevice
    public List<Byte> buildCommand(int i) {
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
        // Clearing the field lets the next getInstance build a new handler.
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
        // Only device 0 with frame 0x0655 is unpacked. The row is always 0x800c00 whatever id is
        // passed, and nothing happens until that row exists in dataTable.
        if (devIndex == 0) {
            if (field == 0x0655) {
                HashMap<Integer, byte[]> map = new HashMap<>();


                HashMap<Integer, byte[]> send = dataTable.get(0x800c00);
                if (send == null) {
                    return;
                }
                // payload must hold at least five bytes, buf[0] through buf[4].
                byte[] buf=payload;
                // buf[0] and buf[1] each split into two 3-bit fields at bits 0 and 3, and bits 6
                // and 7 are dropped. For example, buf[0]=0x2B gives 0x1001=3 and 0x1002=5.
                swapValue(send, map, 0x1001, new byte[]{(byte) ((buf[0]) & 0x07)});
                swapValue(send, map, 0x1002, new byte[]{(byte) ((buf[0] >> 0x03) & 0x07)});
                swapValue(send, map, 0x1003, new byte[]{(byte) ((buf[1]) & 0x07)});
                swapValue(send, map, 0x1004, new byte[]{(byte) ((buf[1] >> 0x03) & 0x07)});
                // 12-bit raw value, offset by 0xAAA and scaled by 0.1
                swapValue(send, map, 0x1005, ByteUtils.shortToBytes((short) ((short) ((ByteUtils.bytesToShort(new byte[]{buf[2], buf[3]}) & 0xfff) - 0x0AAA) * 0.1)));
                // The reading above subtracts 0xAAA (2730) from the masked value and casts to
                // short. It then multiplies by 0.1 as a double and casts back, which truncates
                // toward zero: raw 3000 gives 27, and raw 2048 gives -682*0.1, so -68. buf[4] then
                // supplies a 2-bit field.
                swapValue(send, map, 0x1006, new byte[]{(byte) (buf[4] & 0x03)});

                // Every change collected above goes out in one sendChanges call for row 0x800c00.
                sendChanges(map, 0x800c00);


            }
        }
    }

}
