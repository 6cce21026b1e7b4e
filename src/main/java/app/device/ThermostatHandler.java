/*
 * Handles a CAN device whose type's low byte selects a block of ports. cacheGroup4 gives each type
 * a port for lengths 0x1001 and 0x1002, spaced 15 apart per low-byte step. buildPacket adds the
 * first payload byte as an offset to that port and forwards the remaining two bytes. sendData
 * spreads a six-byte channel-0 report over keys 0x1001–0x1004, sized by fillGroup0, and hands the
 * changes to sendChanges.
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

public class ThermostatHandler extends BaseDevice {
    public static volatile ThermostatHandler instance;
    public static ThermostatHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (ThermostatHandler.class) {
                if (instance == null) {
                    instance = new ThermostatHandler(context);
                }
            }
        }
        return instance;
    }
    public ThermostatHandler(Context context) {
        super(context);
    }

    @Override
    public List<Byte> buildCommand(int status) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes(3);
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
        if (basePort instanceof SocketCanPort || basePort instanceof CanPort) {
            // The first payload byte offsets the port and the next two bytes are sent; for
            // example, port 0x4259 with payload {2, 0x01, 0x2C} forwards {0x01, 0x2C} to 0x425B. A
            // negative first byte lowers the port, and a size other than getDataLength returns
            // code 4 with nothing forwarded.
            if (length == 0x1001 || length == 0x1002) {
                byte[] payload = dataFrame.getPayload();
                int byteLength = getDataLength(id, length);
                if (payload.length != byteLength) return ByteUtils.shortToBytes(4);
                port += payload[0];
                dataFrame.setPayload(new byte[] {payload[1], payload[2]});
            }
        }else {
            // Non-CAN ports are refused with code 3 before anything is forwarded.
            return ByteUtils.shortToBytes(3);
        }
        forwardCommand(basePort, basePort1, port, dataFrame, mainFrame);
        return null;
    }

    @Override
    public boolean checkState(int status) {
        return false;
    }

    @Override
    public void cacheGroup4(int type) {
        HashMap<Integer, Integer> lengthMap = new HashMap<>();
        // Type 0x0102 uses low byte 2, so the two lengths map to 0x4259 + 30 = 0x4277 and 0x4263 +
        // 30 = 0x4281.
        lengthMap.put(4097, 0x4259 + ((type & 0xFF) * 15));
        lengthMap.put(4098, 0x4263 + ((type & 0xFF) * 15));
        versionTable.put(type, lengthMap);
    }

    @Override
    public void fillGroup1(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void sendData(int channel, int id, int cmd, byte[] payload) {
        // Every channel-0 report is decoded the same way whatever cmd it carries, and it needs at
        // least 6 bytes.
        if (channel == 0){
            HashMap<Integer, byte[]> updatedDataMap = new HashMap<>();
            HashMap<Integer, byte[]> currentDataMap = dataTable.get(id);
            if (currentDataMap == null) return;
            // Bytes 0–1 become the 3-byte 0x1001 value behind one zero byte, bytes 2–3 go to
            // 0x1003, byte 4 fills 0x1002 behind two zero bytes, and only the low two bits of byte
            // 5 go to 0x1004.
            swapValue(currentDataMap, updatedDataMap, 0x1001, new byte[]{0, payload[0], payload[1]});
            swapValue(currentDataMap, updatedDataMap, 0x1003, new byte[]{payload[2], payload[3]});
            swapValue(currentDataMap, updatedDataMap, 0x1002, new byte[]{0, 0, payload[4]});
            swapValue(currentDataMap, updatedDataMap, 0x1004, new byte[]{(byte) (payload[5] & 0x03)});
            sendChanges(updatedDataMap, id);
        }
    }

    @Override
    public void fillGroup3(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void release() {
        super.release();
        // Clearing the static reference lets getInstance build a new handler after release.
        instance = null;
    }

    @Override
    public void fillGroup0(int key, HashMap<Integer, byte[]> dataMap) {
        // Sizes match sendData: 3 bytes for 0x1001 and 0x1002, 2 for 0x1003 and 1 for 0x1004.
        dataMap.put(0x1000, new byte[1]);
        for (int i = 0x1001; i <= 0x1002; i++) {
            dataMap.put(i, new byte[3]);
        }
        dataMap.put(0x1003, new byte[2]);
        dataMap.put(0x1004, new byte[1]);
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
        // Twelve ids, 0x659–0x664, map in order to 0x6C00–0x6C0B; for example, 0x65B gives 0x6C02.
        // getFlag finds them only after this has run.
        for (int i = 0x659; i <= 0x664; i++) {
            flagTable.put(i, 0x6C00 + (i - 0x659));
        }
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
        return null;
    }
}
