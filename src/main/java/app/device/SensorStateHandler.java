/*
 * Singleton device handler that declares one-byte fields 0x1000..0x1005 in group 0 and maps frame
 * 0x0639 to 0x800600 in getIdMap. For device 0, sendData reports the connection for every frame.
 * For frame 0x0639 it also unpacks three payload bytes into fields 0x1001..0x1005 of the row named
 * by the id argument and passes the collected map to sendChanges. cacheGroup4 builds the map that
 * buildPacket looks up before forwarding on CAN ports, while parseResponse answers every frame
 * with shortToBytes(3).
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

public class SensorStateHandler extends BaseDevice {
    public static volatile SensorStateHandler instance;

    public SensorStateHandler(Context context) {
        super(context);
    }

    /**
     * Double-checked locking on the volatile field; the context is used only when the instance is
     * first created.
     */
    public static SensorStateHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (SensorStateHandler.class) {
                if (instance == null) {
                    instance = new SensorStateHandler(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    @Override // device.base.BaseDevice
    public void fillGroup0(int groupNumber, HashMap<Integer, byte[]> map) {
        // Fields 0x1000..0x1005 take one byte each; sendData writes 0x1001..0x1005 and leaves
        // 0x1000 alone.
        for (int i = 4096; i <= 4101; i++) {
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
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Repeated calls put the same entry again, so the table does not grow.
        flagTable.put(0x0639, 0x800600);
        return flagTable;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override // device.base.BaseDevice
    public void cacheGroup4(int param) {
        // Four nested putAndReturn calls pass the map with 0x4050..0x4053 and 0x1001..0x1005. The
        // outermost result is the key for 0x4054, and the map is stored under param for
        // buildPacket.
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(MapPutUtil.putAndReturn(0x4053, map, MapPutUtil.putAndReturn(0x4052, map, MapPutUtil.putAndReturn(0x4051, map, MapPutUtil.putAndReturn(0x4050, map, 0x1001, 0x1002), 0x1003), 0x1004), 0x1005), 0x4054);
        versionTable.put(param, map);
    }

    @Override // device.base.BaseDevice
    public byte[] buildPacket(BasePort port, BasePort port2, DataFrame frame, Frame newFrame) {
        int id = frame.getId();
        int field = frame.getLength();
        // The frame id must already be in versionTable, and its getLength value must be a key
        // there, or the int unboxing throws NullPointerException. Only CAN ports forward the
        // command and get null back.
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
        return (Integer) this.flagTable.get(Integer.valueOf(i2));
    }

    @Override // device.base.BaseDevice
    public CommandEntry getResponse(int i, int i2) {
        return null;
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
        if (devIndex == 0) {

            // This runs for every device-0 frame before the field check, so the connection is
            // reported even for frames that are not unpacked.
            updateConnectState(devIndex, id, true);

            if (field == 0x0639) {
                HashMap<Integer, byte[]> map = new HashMap<>();
                byte b;
                byte[] buf;

                // The row is chosen by the id argument. When no row exists the method returns,
                // after the connection update has already happened.
                HashMap<Integer, byte[]> send = dataTable.get(id);
                if (send == null) {
                    return;
                }
                buf = payload;

                // payload needs at least three bytes. Masking after each shift strips the sign
                // bits: for example, buf[0]=0xB6 gives 0x1001=2, 0x1002=5 and 0x1003=5.
                swapValue(send, map, 0x1001, new byte[]{(byte) (buf[0] & 0x03)});
                swapValue(send, map, 0x1002, new byte[]{(byte) ((buf[0] >> 0x02) & 0x07)});
                swapValue(send, map, 0x1003, new byte[]{(byte) ((buf[0] >> 0x05) & 0x07)});
                b=buf[1]; 
                // b >> 3 sign-extends, but the 0x1f mask keeps exactly five bits, so 0x1004 ranges
                // from 17 to 48. For example, buf[1]=0xF8 gives 31+17=48 and buf[1]=0x07 gives 17.
                byte b2 = (byte) (b >> 3);
                // the 5-bit value is stored with an offset of 17
                swapValue(send, map, 0x1004, new byte[]{(byte)(((byte) (b2 & 0x1f))+17)});
                // Only the low nibble of buf[2] is used.
                swapValue(send, map, 0x1005, new byte[]{(byte) (buf[2] & 0x0f)});

                // The collected changes go out under the same id that selected the row.
                sendChanges(map, id);


            }
        }
    }
}
