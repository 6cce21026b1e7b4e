/*
 * Mirrors a CAN-attached device's status bits into data table 13824 and keeps a change counter for
 * its entries 256–287. sendData unpacks three-byte messages of types 1587 and 1588 into one-byte
 * keys 4096–4129 and publishes them with sendChanges; getIdMap registers both types under 13824.
 * parseResponse stores written values and bumps the counter at key 288 whenever one differs from
 * what was held. buildPacket forwards writes on CAN ports using the command value cacheGroup4 puts
 * in versionTable.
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

public class StatusHandler extends BaseDevice {
    public static volatile StatusHandler instance;

    public StatusHandler(Context context) {
        super(context);
    }

    /**
     * Only the first call's context is used; release clears the instance so the next call builds a
     * new one.
     */
    public static StatusHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (StatusHandler.class) {
                if (instance == null) {
                    instance = new StatusHandler(context);
                }
            }
        }
        return instance;
    }

    @Override
    public List<Byte> buildCommand(int command) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        byte[] payload = dataFrame.getPayload();
        // The table for id must already exist; a missing one leaves snapshot null and the get
        // below throws.
        HashMap<Integer, byte[]> snapshot = (HashMap<Integer, byte[]>) getDataTable().get(id);

        // Writes to the counter key 288 return code 6 without storing anything.
        if (length == 288) {
            return ByteUtils.shortToBytes(6);
        }

        // A changed entry bumps the change counter stored under 288
        if (length <= 287 && !Arrays.toString(payload).equals(Arrays.toString(snapshot.get(length)))) {
            byte[] modeData = snapshot.get(288);
            if (modeData != null) {
                // Byte arithmetic wraps: counter 5 becomes 6, 127 becomes -128, and -1 becomes 0.
                byte[] newValue = new byte[]{(byte) (modeData[0] + 1)};
                setData(id, 288, newValue);
            }
        }

        // Stored after the counter update for any key other than 288, changed or not.
        snapshot.put(length, payload);
        return ByteUtils.shortToBytes(0);
    }

    @Override
    public void handleOtherMessage(Message msg) {
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort otherPort, DataFrame dataFrame, Frame frame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        // The value is unboxed, so cacheGroup4's table must hold id and length.
        int versionValue = this.versionTable.get(id).get(length);
        // Non-CAN ports get code 3 and nothing is forwarded.
        if (port instanceof SocketCanPort || port instanceof CanPort) {
            forwardCommand(port, otherPort, versionValue, dataFrame, frame);
            return null;
        }
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public boolean checkState(int state) {
        return false;
    }

    @Override
    public void cacheGroup4(int mainDeviceId) {
        HashMap<Integer, Integer> table = new HashMap<>();
        // Unlike ControlHandler, this table is stored for every main device; it is built from
        // nested MapPutUtil.putAndReturn calls whose outermost result maps to 16403.
        table.put(MapPutUtil.putAndReturn(16402, table,
                MapPutUtil.putAndReturn(16401, table,
                MapPutUtil.putAndReturn(16400, table,
                MapPutUtil.putAndReturn(16399, table,
                MapPutUtil.putAndReturn(16398, table,
                MapPutUtil.putAndReturn(16397, table,
                MapPutUtil.putAndReturn(16396, table,
                MapPutUtil.putAndReturn(16395, table,
                MapPutUtil.putAndReturn(16394, table,
                MapPutUtil.putAndReturn(16393, table,
                MapPutUtil.putAndReturn(16392, table,
                MapPutUtil.putAndReturn(16391, table,
                MapPutUtil.putAndReturn(16390, table,
                MapPutUtil.putAndReturn(16389, table,
                MapPutUtil.putAndReturn(16388, table,
                MapPutUtil.putAndReturn(16387, table,
                MapPutUtil.putAndReturn(16386, table,
                MapPutUtil.putAndReturn(16385, table,
                MapPutUtil.putAndReturn(16384, table,8192,8193),8194),8195),8196),8197),8198),8199),8200),8201),8202),8203),8204),8205),8206),8207),8208),8209),8210),8211),16403);
        this.versionTable.put(mainDeviceId, table);
    }

    @Override
    public void fillGroup1(int i, HashMap<Integer, byte[]> map) {
    }

    @Override
    public void sendData(int deviceId, int flag, int messageType, byte[] rawData) {
        HashMap<Integer, byte[]> collectedData;

        // Only deviceId 0 is decoded, always into the 13824 table regardless of flag; other ids
        // and types return silently.
        if (deviceId == 0) {

            if (messageType == 1587) {
                collectedData = new HashMap<>();
                HashMap<Integer, byte[]> dataTable = this.dataTable.get(13824);
                if (dataTable == null) return;
                // Byte 0 holds four 2-bit fields, from bits 0–1 into 4096 through bits 6–7 into
                // 4099. The mask discards sign extension: rawData[0] = 0xB4 gives 0, 1, 3 and 2.
                swapValue(dataTable,collectedData,4096,new byte[]{(byte) (rawData[0]&0x03)});
                swapValue(dataTable,collectedData,4097,new byte[]{(byte) (rawData[0]>>2&0x03)});
                swapValue(dataTable,collectedData,4098,new byte[]{(byte) (rawData[0]>>4&0x03)});
                swapValue(dataTable,collectedData,4099,new byte[]{(byte) (rawData[0]>>6&0x03)});
                // Byte 1 gives two more 2-bit fields, then bits 4–7 singly into 4102–4105.
                swapValue(dataTable,collectedData,4100,new byte[]{(byte) (rawData[1]&0x03)});
                swapValue(dataTable,collectedData,4101,new byte[]{(byte) (rawData[1]>>2&0x03)});
                swapValue(dataTable,collectedData,4102,new byte[]{(byte) (rawData[1]>>4&0x01)});
                swapValue(dataTable,collectedData,4103,new byte[]{(byte) (rawData[1]>>5&0x01)});
                swapValue(dataTable,collectedData,4104,new byte[]{(byte) (rawData[1]>>6&0x01)});
                swapValue(dataTable,collectedData,4105,new byte[]{(byte) (rawData[1]>>7&0x01)});
                // Byte 2 bits 0–5 go to 4106–4111; its top two bits are not read for this message
                // type.
                swapValue(dataTable,collectedData,4106,new byte[]{(byte) (rawData[2]&0x01)});
                swapValue(dataTable,collectedData,4107,new byte[]{(byte) (rawData[2]>>1&0x01)});
                swapValue(dataTable,collectedData,4108,new byte[]{(byte) (rawData[2]>>2&0x01)});
                swapValue(dataTable,collectedData,4109,new byte[]{(byte) (rawData[2]>>3&0x01)});
                swapValue(dataTable,collectedData,4110,new byte[]{(byte) (rawData[2]>>4&0x01)});
                swapValue(dataTable,collectedData,4111,new byte[]{(byte) (rawData[2]>>5&0x01)});
            } else if (messageType == 1588){
                collectedData = new HashMap<>();
                HashMap<Integer, byte[]> dataTable = this.dataTable.get(13824);
                if (dataTable == null) return;
                // Same layout as 1587 shifted by 16 keys, except that byte 2 bits 6 and 7 are also
                // read, into 4128 and 4129.
                swapValue(dataTable,collectedData,4112,new byte[]{(byte) (rawData[0]&0x03)});
                swapValue(dataTable,collectedData,4113,new byte[]{(byte) (rawData[0]>>2&0x03)});
                swapValue(dataTable,collectedData,4114,new byte[]{(byte) (rawData[0]>>4&0x03)});
                swapValue(dataTable,collectedData,4115,new byte[]{(byte) (rawData[0]>>6&0x03)});
                swapValue(dataTable,collectedData,4116,new byte[]{(byte) (rawData[1]&0x03)});
                swapValue(dataTable,collectedData,4117,new byte[]{(byte) (rawData[1]>>2&0x03)});
                swapValue(dataTable,collectedData,4118,new byte[]{(byte) (rawData[1]>>4&0x01)});
                swapValue(dataTable,collectedData,4119,new byte[]{(byte) (rawData[1]>>5&0x01)});
                swapValue(dataTable,collectedData,4120,new byte[]{(byte) (rawData[1]>>6&0x01)});
                swapValue(dataTable,collectedData,4121,new byte[]{(byte) (rawData[1]>>7&0x01)});
                swapValue(dataTable,collectedData,4122,new byte[]{(byte) (rawData[2]&0x01)});
                swapValue(dataTable,collectedData,4123,new byte[]{(byte) (rawData[2]>>1&0x01)});
                swapValue(dataTable,collectedData,4124,new byte[]{(byte) (rawData[2]>>2&0x01)});
                swapValue(dataTable,collectedData,4125,new byte[]{(byte) (rawData[2]>>3&0x01)});
                swapValue(dataTable,collectedData,4126,new byte[]{(byte) (rawData[2]>>4&0x01)});
                swapValue(dataTable,collectedData,4127,new byte[]{(byte) (rawData[2]>>5&0x01)});
                swapValue(dataTable,collectedData,4128,new byte[]{(byte) (rawData[2]>>6&0x01)});
                swapValue(dataTable,collectedData,4129,new byte[]{(byte) (rawData[2]>>7&0x01)});
            } else {
                return;
            }
            // Both message types publish under 13824, the id getIdMap registers them under.
            sendChanges(collectedData,13824);
        }
    }

    @Override
    public void fillGroup3(int i, HashMap<Integer, byte[]> map) {
        // Keys 256–271 get 40 bytes and keys 272–287 two bytes; parseResponse tracks changes to
        // all of these through the one-byte counter at 288.
        for (int key = 256; key <= 271; key++) {
            map.put(key, new byte[40]);
        }
        for (int key = 272; key <= 287; key++) {
            map.put(key, new byte[2]);
        }
        map.put(288, new byte[1]);
    }

    @Override
    public void release() {
        super.release();
        // Lets the next getInstance create a new handler.
        instance = null;
    }

    @Override
    public void fillGroup0(int i, HashMap<Integer, byte[]> map) {
        // One byte for each of the 34 keys 4096–4129 that sendData writes.
        for (int key = 4096; key <= 4129; key++) {
            map.put(key, new byte[1]);
        }
    }

    @Override
    public void fillGroup2(int i, HashMap<Integer, byte[]> map) {
    }

    @Override
    public Integer getFlag(int i) {
        return this.flagTable.get(i);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Registers both types on each call; getFlag finds them only after this has run.
        this.flagTable.put(1587, 13824);
        this.flagTable.put(1588, 13824);
        return this.flagTable;
    }

    @Override
    public void onConnectChanged(int command, int status, boolean isConnected) {

    }

    @Override
    public CommandEntry getResponse(int portType, int command) {
        return null;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }
}
