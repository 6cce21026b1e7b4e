/*
 * Bridges a CAN-attached device to the shared BaseDevice tables. cacheGroup4 builds a per-type map
 * from request length to target port, and buildPacket uses it to route outgoing frames through
 * forwardCommand. sendData unpacks channel-0 reports for commands 1618–1620 into keys
 * 0x1001–0x100A, which fillGroup0 allocates, and passes the changes to sendChanges. getIdMap ties
 * those three commands to one flag value, and release clears the singleton so the next getInstance
 * call builds a fresh handler.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import command.CommandEntry;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.HashMap;
import java.util.List;

public class ChannelConfigHandler extends BaseDevice {
    public static volatile ChannelConfigHandler instance;
    /**
     * Double-checked locking: the field is volatile, so a thread that sees it non-null without
     * taking the lock also sees the fully constructed handler.
     */
    public static ChannelConfigHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (ChannelConfigHandler.class) {
                if (instance == null) {
                    instance = new ChannelConfigHandler(context);
                }
            }
        }
        return instance;
    }

    public ChannelConfigHandler(Context context) {
        super(context);
    }

    @Override
    public List<Byte> buildCommand(int status) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        // Every frame gets the two-byte code 3, the same value buildPacket returns for ports it
        // does not handle.
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public void handleOtherMessage(Message msg) {

    }

    @Override
    public byte[] buildPacket(BasePort basePort, BasePort basePort1, DataFrame dataFrame, Frame mainFrame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        byte[] payload = dataFrame.getPayload();
        // The frame length picks the base port from the table cacheGroup4 stored for this id; for
        // example, length 0x1001 gives 0x4148 and length 2 gives 0x2098.
        HashMap<Integer, Integer> lengthMap = versionTable.get(id);
        int port = lengthMap.get(length);
        // Only CAN ports are accepted; any other port gets code 3 and nothing is forwarded.
        if (basePort instanceof SocketCanPort || basePort instanceof CanPort) {
            // For length 0x1001 the first payload byte is a signed port offset and the next two
            // bytes are the value: payload {3, 0x12, 0x34} sends {0x12, 0x34} to 0x4148 + 3 =
            // 0x414B. A payload whose size differs from getDataLength gets code 4 and is not
            // forwarded.
            if (length == 0x1001) {
                int byteLength = getDataLength(id, length);
                if (payload.length != byteLength) return ByteUtils.shortToBytes(4);
                port += payload[0];
                payload = new byte[] {payload[1], payload[2]};
                // The frame is rewritten so that the dataFrame handed to forwardCommand carries
                // the two value bytes without the offset.
                dataFrame.setPayload(payload);
            }
        }else {
            return ByteUtils.shortToBytes(3);
        }
        // Other lengths are forwarded with their payload untouched, and a forwarded request
        // returns null instead of an error code.
        forwardCommand(basePort, basePort1, port, dataFrame, mainFrame);
        return null;
    }

    @Override
    public boolean checkState(int status) {
        return false;
    }

    @Override
    public void cacheGroup4(int type) {
        MainService service = MainService.getInstance();
        Integer value = (Integer) service.getDeviceIdMap().get(type);
        if (value == null) return;
        HashMap<Integer, Integer> lengthMap = new HashMap<>();
        // A table is built only when value >> 8, cut to a short, equals 0x52, as it does for
        // 0x5203 but not for 0x5303. A missing id-map entry or a failing check leaves versionTable
        // without an entry for this type.
        if ((byte) 0x52 == (short) (value >> 8)) {
            lengthMap.put(4097, 0x4148);
            lengthMap.put(0, 0x2096);
            lengthMap.put(1, 0x2097);
            lengthMap.put(2, 0x2098);
            lengthMap.put(3, 0x2099);
            lengthMap.put(4, 0x209A);
            lengthMap.put(5, 0x209B);
            versionTable.put(type, lengthMap);
        }
    }

    @Override
    public void fillGroup1(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void sendData(int channel, int id, int cmd, byte[] payload) {
        // Only channel-0 reports are parsed, and cmd picks which block of keys the payload fills;
        // an id with no dataTable entry is ignored.
        if (channel == 0) {
            switch (cmd) {
                case 1618: {
                    HashMap<Integer, byte[]> updatedDataMap = new HashMap<>();
                    HashMap<Integer, byte[]> currentDataMap = dataTable.get(id);
                    if (currentDataMap == null) return;
                    // Command 1618 needs at least 2 payload bytes. Byte 0 goes into the 3-byte
                    // slot 0x1001 behind two zero bytes, matching the size fillGroup0 allocates,
                    // and byte 1 goes into 0x1002.
                    swapValue(currentDataMap, updatedDataMap, 0x1001, new byte[]{0, 0, payload[0]});
                    swapValue(currentDataMap, updatedDataMap, 0x1002, new byte[]{payload[1]});
                    sendChanges(updatedDataMap, id);
                }
                break;
                case 1619: {
                    HashMap<Integer, byte[]> updatedDataMap = new HashMap<>();
                    HashMap<Integer, byte[]> currentDataMap = dataTable.get(id);
                    if (currentDataMap == null) return;
                    // Command 1619 needs at least 8 bytes, read in payload order as four 2-byte
                    // values for 0x1003–0x1006.
                    swapValue(currentDataMap, updatedDataMap, 0x1003, new byte[]{payload[0], payload[1]});
                    swapValue(currentDataMap, updatedDataMap, 0x1004, new byte[]{payload[2], payload[3]});
                    swapValue(currentDataMap, updatedDataMap, 0x1005, new byte[]{payload[4], payload[5]});
                    swapValue(currentDataMap, updatedDataMap, 0x1006, new byte[]{payload[6], payload[7]});
                    sendChanges(updatedDataMap, id);
                }
                break;
                case 1620: {
                    HashMap<Integer, byte[]> updatedDataMap = new HashMap<>();
                    HashMap<Integer, byte[]> currentDataMap = dataTable.get(id);
                    if (currentDataMap == null) return;
                    // Command 1620 fills 0x1007–0x100A from 8 bytes in the same way.
                    swapValue(currentDataMap, updatedDataMap, 0x1007, new byte[]{payload[0], payload[1]});
                    swapValue(currentDataMap, updatedDataMap, 0x1008, new byte[]{payload[2], payload[3]});
                    swapValue(currentDataMap, updatedDataMap, 0x1009, new byte[]{payload[4], payload[5]});
                    swapValue(currentDataMap, updatedDataMap, 0x100A, new byte[]{payload[6], payload[7]});
                    sendChanges(updatedDataMap, id);
                }
            }
        }
    }

    @Override
    public void fillGroup3(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void release() {
        super.release();
        // Clearing the static reference after super.release lets getInstance create a new handler
        // later.
        instance = null;
    }

    @Override
    public void fillGroup0(int key, HashMap<Integer, byte[]> dataMap) {
        // Slot sizes match what sendData writes: 3 bytes for 0x1001, 1 for 0x1002 and 2 for each
        // of 0x1003–0x100A.
        dataMap.put(0x1000, new byte[1]);
        dataMap.put(0x1001, new byte[3]);
        dataMap.put(0x1002, new byte[1]);
        for (int i = 0x1003; i <= 0x100A; i++) {
            dataMap.put(i, new byte[2]);
        }
    }

    @Override
    public void fillGroup2(int key, HashMap<Integer, byte[]> dataMap) {
        // Keys 0–5 mirror the small-key entries of the cacheGroup4 port table, each with a 2-byte
        // slot.
        for (int i = 0; i <= 5; i++) {
            dataMap.put(i, new byte[2]);
        }
    }

    @Override
    public Integer getFlag(int key) {
        return flagTable.get(key);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Each call puts the same three entries again, so repeated calls leave flagTable's size
        // unchanged; getFlag finds these commands only after getIdMap has run.
        flagTable.put(1618, 0x5900);
        flagTable.put(1619, 0x5900);
        flagTable.put(1620, 0x5900);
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
