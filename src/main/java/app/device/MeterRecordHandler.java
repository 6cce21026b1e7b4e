/*
 * Handles a CAN device with three one-byte values under keys 0x1001–0x1003. buildPacket maps each
 * of those lengths to a port from the table cacheGroup4 builds, and rewrites the frame payload
 * before forwardCommand. sendData decodes channel-0 command 1655 reports into the same keys and
 * hands the changes to sendChanges. getIdMap ties command 1655 to 0x801500, the base of the ids
 * that sendData derives.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import command.CommandEntry;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.HashMap;
import java.util.List;

public class MeterRecordHandler extends BaseDevice {
    public static volatile MeterRecordHandler instance;
    private final HashMap<Integer, Object> sendReportMap = new HashMap<>();
    public static MeterRecordHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (MeterRecordHandler.class) {
                if (instance == null) {
                    instance = new MeterRecordHandler(context);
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
    public MeterRecordHandler(Context context) {
        super(context);
    }

    @Override
    public List<Byte> buildCommand(int status) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return new byte[0];
    }

    @Override
    public void handleOtherMessage(Message msg) {

    }

    @Override
    public byte[] buildPacket(BasePort basePort, BasePort basePort1, DataFrame dataFrame, Frame mainFrame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        HashMap<Integer, Integer> lengthMap = versionTable.get(id);
        int port = lengthMap.get(length);
        // Non-CAN ports are refused with code 3.
        if (basePort instanceof SocketCanPort || basePort instanceof CanPort) {
            // Lengths 0x1001–0x1003 send two bytes: the low byte of id, then the first original
            // payload byte. For example, id 0x801503 with payload {1} becomes {0x03, 0x01}, sent
            // to port 0x441A for length 0x1001.
            if (length > 0x1000 && length < 0x1004) {
                byte[] payload = new byte[2];
                payload[0] = (byte) (id & 0xFF);
                payload[1] = dataFrame.getPayload()[0];
                dataFrame.setPayload(payload);
            }
            forwardCommand(basePort, basePort1, port, dataFrame, mainFrame);
            return null;
        }else {
            return ByteUtils.shortToBytes(3);
        }
    }

    @Override
    public boolean checkState(int status) {
        return false;
    }

    @Override
    public void cacheGroup4(int type) {
        HashMap<Integer, Integer> lengthMap = new HashMap<>();
        lengthMap.put(4097, 0x441A);
        lengthMap.put(4098, 0x441B);
        lengthMap.put(4099, 0x441C);
        versionTable.put(type, lengthMap);
    }
    @Override
    public void fillGroup1(int key, HashMap<Integer, byte[]> dataMap) {
        // One-byte slots for 0x1000–0x1003 match the one-byte values sendData writes.
        for (int i = 0x1000; i <= 0x1003; i++) {
            dataMap.put(i, new byte[1]);
        }
    }

    @Override
    public void sendData(int channel, int id, int cmd, byte[] payload) {
        if (channel == 0 && cmd == 1655){
            // 由首字节低4位得到设备ID
            id = ((payload[0] & 0x0F) - 8383232) & 0xFFFFFF;
            HashMap<Integer, byte[]> currentDataMap = dataTable.get(id);
            if (currentDataMap == null) return;
            HashMap<Integer, byte[]> updatedDataMap = new HashMap<>();

            // Keys 0x1001 and 0x1003 keep only the low two bits (0–3) of bytes 1 and 3, while
            // 0x1002 takes byte 2 whole; the payload needs at least 4 bytes.
            swapValue(currentDataMap, updatedDataMap, 0x1001, new byte[]{(byte) (payload[1] & 0x03)});
            swapValue(currentDataMap, updatedDataMap, 0x1002, new byte[]{(byte) (payload[2])});
            swapValue(currentDataMap, updatedDataMap, 0x1003, new byte[]{(byte) (payload[3] & 0x03)});

            sendChanges(updatedDataMap, id);
        }
    }

    @Override
    public void fillGroup3(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void fillGroup0(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void fillGroup2(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public Integer getFlag(int key) {
        return flagTable.get(key);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // getFlag(1655) returns 0x801500 only after getIdMap has run.
        flagTable.put(1655, 0x801500);
        return flagTable;
    }

    @Override
    public void onConnectChanged(int status, int id, boolean isConnect) {

    }

    @Override
    public CommandEntry getResponse(int status, int cmd) {
        return null;
    }

    @Override
    public Integer getPrimaryId() {
        return 0x1000;
    }
}
