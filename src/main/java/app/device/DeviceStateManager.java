/*
 * Tracks and forwards commands for two remote-control boxes, ids 0x5300 (21248) and 0x5301
 * (21249). For id 0, sendData maps each command code to one box and marks that box connected.
 * Codes 1595–1598 also decode telemetry bytes into 7-bit values for keys 0x1001–0x1006 and push
 * the collected changes through sendChanges. cacheGroup4 must have stored a slot table for a
 * frame's id before buildPacket sees that id, because the target type is looked up by frame id and
 * length. parseResponse stores incoming payloads per key and bumps a one-byte counter at 0x10c
 * when a slot changes.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import command.CommandEntry;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

//遥控 21248是主箱 21249是从箱
public class DeviceStateManager extends BaseDevice {
    public static volatile DeviceStateManager instance;

    public DeviceStateManager(Context context) { super(context); }

    public static DeviceStateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceStateManager.class) {
                if (instance == null) {
                    instance = new DeviceStateManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onConnectChanged(int portId, int id, boolean connected) {

    }

    @Override
    public List<Byte> buildCommand(int id) {
        return null;
    }

    @Override
    public byte[] buildPacket(BasePort localPort, BasePort externalPort, DataFrame dataFrame, Frame frame) {
        int deviceId = dataFrame.getId();
        // The frame's length field is used as the slot key, not as a byte count.
        int slotId = dataFrame.getLength();
        // Needs both a versionTable entry for deviceId and a slot entry for slotId, or unboxing
        // the missing Integer throws NullPointerException.
        int deviceType = versionTable.get(deviceId).get(slotId);
        // CAN ports forward the frame and return null, while any other port gets the fixed reply
        // shortToBytes(3).
        if(localPort instanceof SocketCanPort||localPort instanceof CanPort)
        {
            forwardCommand(localPort,externalPort,deviceType,dataFrame,frame);
            return null;
        }
        else {
            return ByteUtils.shortToBytes(3);
        }
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataframe) {
        int id = dataframe.getId();
        int length = dataframe.getLength();
        byte[] data = dataframe.getPayload();
        // The id must already have a data table here, since m is dereferenced below.
        HashMap<Integer, byte[]> m = (HashMap<Integer, byte[]>) getDataTable().get(id);
        // Key 0x10c is the change counter itself, so it returns 3 without storing anything.
        if (length == 0x10c) {
            return ByteUtils.shortToBytes(3);
        } else if (length <= 0x10b) {
            byte[] last = m.get(length);
            if (Arrays.toString(last).equals(Arrays.toString(data))) {

            } else {
                byte[] g = m.get(0x10c);
                if (g != null) {
                    setData(id, 0x10c, new byte[]{(byte) (g[0] + 1)});
                }
            }
        }
        // Keys above 0x10c reach this line without any comparison.
        m.put(length, data);
        return ByteUtils.shortToBytes(0);
    }

    @Override
    public void fillGroup0(int id, HashMap<Integer, byte[]> m) {
        // Seven one-byte slots, 0x1000–0x1006. The telemetry decoders write 0x1001–0x1006.
        for (int i = 0x1000; i <= 0x1006; i++) {
            m.put(i, new byte[1]);
        }
    }

    @Override
    public void fillGroup1(int id, HashMap<Integer, byte[]> m) {
    }

    @Override
    public void fillGroup2(int id, HashMap<Integer, byte[]> m) {
    }

    @Override
    public void fillGroup3(int id, HashMap<Integer, byte[]> m) {
        // Six 40-byte slots (0x100–0x105), six 2-byte slots (0x106–0x10b) and the one-byte counter
        // 0x10c that parseResponse increments.
        for (int i = 0x100; i <= 0x105; i++) {
            m.put(i, new byte[40]);
        }
        for (int i = 0x106; i <= 0x10b; i++) {
            m.put(i, new byte[2]);
        }
        m.put(0x10c, new byte[1]);
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * Each call puts the same ten entries again and returns the shared flagTable itself. The pairs
     * match the box choice in sendData.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        this.flagTable.put(1595,0x5300);
        this.flagTable.put(1596,0x5300);
        this.flagTable.put(1200,0x5300);
        this.flagTable.put(1204,0x5300);
        this.flagTable.put(1208,0x5300);

        this.flagTable.put(1597,0x5301);
        this.flagTable.put(1598,0x5301);
        this.flagTable.put(1201,0x5301);
        this.flagTable.put(1205,0x5301);
        this.flagTable.put(1209,0x5301);
        return this.flagTable;
    }

    @Override
    public Integer getFlag(int id) {
        // Returns null for any code that getIdMap has not put into flagTable.
        return flagTable.get(id);
    }

    @Override
    public void handleOtherMessage(Message msg) {
    }

    @Override
    public boolean checkState(int cmd) {
        // True only for 1208 and 1209, one code per box.
        return cmd == 1208 || cmd == 1209;
    }

    // 按遥控类型填充 versionTable
    @Override
    public void cacheGroup4(int id) {
        // The device type comes from MainService's id map, and when it is missing nothing is
        // stored for this id.
        Integer type = (Integer) MainService.getInstance().getDeviceIdMap().get(id);
        if (type != null) {
            HashMap<Integer, Integer> slotTable = new HashMap<>();
            // The high byte picks the layout. For example, type 0x5201 shifted right by 8 gives
            // 0x52, which writes codes 0x40b6–0x40bd for 21248 or 0x40d4–0x40db for 21249 through
            // the nested MapPutUtil.putAndReturn calls.
            if((short) (type >> 8)==0x52){
                if(id==21248)
                {
                    slotTable.put(MapPutUtil.putAndReturn(0x40bc, slotTable, MapPutUtil.putAndReturn(0x40bb, slotTable, MapPutUtil.putAndReturn(0x40ba, slotTable, MapPutUtil.putAndReturn(0x40b9, slotTable, MapPutUtil.putAndReturn(0x40b8, slotTable, MapPutUtil.putAndReturn(0x40b7, slotTable, MapPutUtil.putAndReturn(0x40b6, slotTable, 0x2000, 0x2001), 0x2002), 0x2003), 0x2004), 0x2005), 0x2006), 0x2007), 0x40bd);
                }
                else if(id==21249){
                    slotTable.put(MapPutUtil.putAndReturn(0x40da, slotTable, MapPutUtil.putAndReturn(0x40d9, slotTable, MapPutUtil.putAndReturn(0x40d8, slotTable, MapPutUtil.putAndReturn(0x40d7, slotTable, MapPutUtil.putAndReturn(0x40d6, slotTable, MapPutUtil.putAndReturn(0x40d5, slotTable, MapPutUtil.putAndReturn(0x40d4, slotTable, 0x2000, 0x2001), 0x2002), 0x2003), 0x2004), 0x2005), 0x2006), 0x2007), 0x40db);
                }
            }
            else if((short) (type >> 8)==0x56){
                if(id==21248)
                {
                    slotTable.put(MapPutUtil.putAndReturn(0x4016, slotTable, MapPutUtil.putAndReturn(0x4015, slotTable, MapPutUtil.putAndReturn(0x4014, slotTable, MapPutUtil.putAndReturn(0x4013, slotTable, MapPutUtil.putAndReturn(0x4012, slotTable, 0x2000, 0x2001), 0x2002), 0x2003), 0x2004), 0x2005), 0x4017);
                }
                else if(id==21249){
                    slotTable.put(MapPutUtil.putAndReturn(0x401c, slotTable, MapPutUtil.putAndReturn(0x401b, slotTable, MapPutUtil.putAndReturn(0x401a, slotTable, MapPutUtil.putAndReturn(0x4019, slotTable, MapPutUtil.putAndReturn(0x4018, slotTable, 0x2000, 0x2001), 0x2002), 0x2003), 0x2004), 0x2005), 0x401d);
                }
            }
            // Stored even when no branch matched, leaving an empty table that replaces any earlier
            // one.
            versionTable.put(id, slotTable);
        }
    }

    @Override
    public CommandEntry getResponse(int from, int to) {
        return null;
    }

    @Override
    public void sendData(int id, int type, int cmd, byte[] data) {
        // Only id 0 is handled, and calls with any other id do nothing.
        if (0 == id) {
            switch (cmd) {
            case 1200:
            case 1204:
            case 1208:
                updateConnectState(id, 0x5300, true);
                break;
            case 1201:
            case 1205:
            case 1209:
                updateConnectState(id, 0x5301, true);
                break;
            case 1595:
                updateConnectState(id, 0x5300, true);
                applyTelemetryA(0x5300,data);
                break;
            case 1596:
                updateConnectState(id, 0x5300, true);
                applyTelemetryB(0x5300,data);
                break;
            case 1597:
                updateConnectState(id, 0x5301, true);
                applyTelemetryA(0x5301,data);
                break;
            case 1598:
                updateConnectState(id, 0x5301, true);
                applyTelemetryB(0x5301,data);
                break;
            default:
                break;
            }
        }
    }
    /**
     * Reads payload[5] to payload[7], so the payload needs at least 8 bytes. Bits 7–13 of the
     * combined short go to 0x1001. The low 7 bits of payload[6] go to 0x1002, so 0x85 gives 0x05.
     * payload[7] shifted right by 1 and masked to 7 bits goes to 0x1003. For example, 0x83
     * sign-extends and shifts to 0xFFFFFFC1, and the mask leaves 0x41.
     */
    public final void applyTelemetryA(int id, byte[] payload) {
        // Map<id,data>是回传数据 id从0x1000到0x1006 去刷新入队数据表，然后再去刷新
        HashMap<Integer, byte[]> receiveTable = new HashMap<>();
        HashMap<Integer, byte[]> dataTable = this.dataTable.get(id);
        // Returns silently if no data table exists for this box, so no change is sent.
        if (dataTable == null) return;

        int u16 = ByteUtils.bytesToShort(
                new byte[] { (byte) payload[5], (byte) payload[6] });

        byte v4096 = (byte) ((u16 >> 7) & 0x7F);
        byte v4097 = (byte) (payload[6] & 0x7F);
        byte v4098 = (byte) ((payload[7] >> 1) & 0x7F);

        swapValue(dataTable, receiveTable, 0x1001, new byte[]{v4096});
        swapValue(dataTable, receiveTable, 0x1002, new byte[]{v4097});
        swapValue(dataTable, receiveTable, 0x1003, new byte[]{v4098});

        // Hands receiveTable, which the swapValue calls filled, to sendChanges for this box.
        sendChanges(receiveTable,id);
    }
    /**
     * Reads payload[0] to payload[2], so at least 3 bytes are needed. payload[0] shifted right by
     * 1 and masked goes to 0x1004, so 0x0A gives 0x05. The short from bytes 0–1 shifted right by 2
     * goes to 0x1005, and the short from bytes 1–2 shifted right by 3 goes to 0x1006, each masked
     * to 7 bits.
     */
    public final void applyTelemetryB(int id, byte[] payload) {
        HashMap<Integer, byte[]> receiveTable = new HashMap<>();
        HashMap<Integer, byte[]> dataTable = this.dataTable.get(id);
        if (dataTable == null) return;
        byte v4099 = (byte) ((payload[0] >> 1) & 0x7F);
        byte v4100 = (byte)((ByteUtils.bytesToShort(
                new byte[] { (byte)payload[0], (byte)payload[1] }) >> 2) & 0x7F);
        byte v4101 = (byte)((ByteUtils.bytesToShort(
                        new byte[] { (byte)payload[1], (byte)payload[2] }) >> 3) & 0x7F);

        swapValue(dataTable, receiveTable, 0x1004, new byte[]{(byte) v4099});
        swapValue(dataTable, receiveTable, 0x1005, new byte[]{(byte) v4100});
        swapValue(dataTable, receiveTable, 0x1006, new byte[]{(byte) v4101});
        sendChanges(receiveTable,id);
    }
}
