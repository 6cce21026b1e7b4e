/*
 * Links record-style settings of several device indexes to a CAN link. Outgoing writes for keys
 * 0x1002-0x1008 and 0x0200 are mapped to per-device CAN frame ids, and their payload is tagged
 * with the device index. Incoming 0x0672 frames decode status bit fields into cache keys
 * 0x1001-0x1008, while 0x0673 frames add or remove 11-byte records in allList. A request at offset
 * 0x0200 is answered with all stored records of that device, concatenated. cacheGroup4 must run
 * for a device first, since it creates both the versionTable entry and the record map.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import command.CommandEntry;
import app.packet.DataPacket;
import app.protocol.DataFrame;
import app.protocol.PositionRange;
import app.protocol2.Frame;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiRecordProtocol extends BaseDevice {
    public static volatile MultiRecordProtocol INSTANCE;
    /**
     * Maps each device index to its records from 0x0673 frames, keyed by record number (the high
     * nibble of byte 0, so 0-15); each value is one 11-byte record. cacheGroup4 creates each inner
     * map, and devices without one never store records.
     */
    public HashMap<Integer, HashMap<Byte, byte[]>> allList = new HashMap<>();

    public MultiRecordProtocol(Context context) {
        super(context);
    }
    /**
     * Only the call that creates the instance uses context; later calls ignore it.
     */
    public static MultiRecordProtocol getInstance(Context context){
        if (INSTANCE == null) {
            synchronized (MultiRecordProtocol.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MultiRecordProtocol(context);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void release() {
        super.release();
        INSTANCE = null;
    }

    @Override
    public Integer getFlag(int cmdId) {
        return flagTable.get(cmdId);
    }

    /**
     * 1650 and 1651 are 0x0672 and 0x0673, the frame ids sendData decodes; both map to 8392704
     * (0x801000), the base that sendData adds the device nibble to.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        flagTable.put(1650, 8392704);
        flagTable.put(1651, 8392704);
        return flagTable;
    }

    @Override
    public List<Byte> buildCommand(int cmd) {
        return null;
    }
    @Override
    public CommandEntry getResponse(int deviceId, int index) {
        return null;
    }
    @Override
    public byte[] parseResponse(DataFrame data) {
        return new byte[0];
    }

    @Override
    public void handleOtherMessage(Message message) {

    }
    @Override
    public byte[] buildPacket(BasePort port, BasePort port2, DataFrame data, Frame frame) {
        int deviceIndex = data.getId();
        int cmd1 = data.getLength();

        // Requires cacheGroup4 to have run for this device and data.getLength() to be one of its
        // keys; otherwise a null is unboxed and the call throws.
        int frameId = versionTable.get(deviceIndex).get(cmd1);
        // Only CAN ports are served; any other port gets short 0x0003 back and nothing is
        // forwarded.
        if (!(port instanceof SocketCanPort) && !(port instanceof CanPort)) return ByteUtils.shortToBytes((short) 0x0003);
        if (cmd1 == 0x0200) {
            byte[] value = data.getPayload();
            int byteNum = value.length;
            byte[] vvv = new byte[byteNum];
            // Only byte 0 is changed. For example, deviceIndex 2 with byte 0x03 gives 0x23; after
            // the byte cast only the low nibble of the index survives, so index 16 adds nothing.
            for (int index = 0; index < byteNum; index++) {
                if (index == 0) {
                    // the device index goes into the high nibble of the first byte
                    vvv[index] = (byte) (((byte) (deviceIndex & 0xff) << 4) + value[index]);
                } else {
                    vvv[index] = value[index];
                }
            }
            data.setPayload(vvv);
        } else if (cmd1 > 0x1001 && cmd1 < 0x1009) {
            // Keys 0x1002-0x1008 are sent as two bytes, the low byte of deviceIndex followed by
            // the first payload byte, so the payload must not be empty.
            data.setPayload(new byte[]{(byte) (deviceIndex & 0xff), data.getPayload()[0]});
        }
        forwardCommand(port, port2, frameId, data, frame);
        return null;
    }


    @Override
    public boolean checkState(int deviceId) {
        return false;
    }
    @Override
    public void fillGroup0(int deviceId, HashMap<Integer, byte[]> cache) {

    }

    /**
     * Creates nine one-byte cells 0x1000-0x1008 for the fields decoded from 0x0672 frames.
     */
    @Override
    public void fillGroup1(int deviceId, HashMap<Integer, byte[]> cache) {
        for (int i = 0x1000; i <= 0x1008; i++) {
            byte[] cell = new byte[1];
            cache.put(i, cell);
        }
    }

    /**
     * The cell is 11 bytes long, the size of one record.
     */
    @Override
    public void fillGroup2(int deviceId, HashMap<Integer, byte[]> cache) {
        byte[] recordCmd = new byte[11];
        cache.put(0x0200, recordCmd);
    }

    @Override
    public void fillGroup3(int deviceId, HashMap<Integer, byte[]> cache) {

    }


    /**
     * Calling this again replaces the device's record map, discarding any records already stored.
     */
    @Override
    public void cacheGroup4(int deviceId) {
        HashMap<Integer, Integer> centMap = new HashMap<>();
        centMap.put(0x1002, 0x43e9);
        centMap.put(0x1003, 0x43ea);
        centMap.put(0x1004, 0x43eb);
        centMap.put(0x1005, 0x43ec);
        centMap.put(0x1006, 0x43ee);
        centMap.put(0x1007, 0x43ed);
        centMap.put(0x1008, 0x43f0);
        centMap.put(0x0200, 0x43ef);
        versionTable.put(deviceId, centMap);
        HashMap<Byte, byte[]> stateMap = new HashMap<>();
        allList.put(deviceId, stateMap);
    }
    /**
     * Only addr 0 is decoded, and only for frame ids 0x0672 and 0x0673.
     */
    @Override
    public void sendData(int addr, int deviceIndex, int frameId, byte[] value) {
        switch (addr) {
            case 0:
                if ((frameId == 0x0672 || frameId == 0x0673)) {
                    // Subtraction binds before &, so a low nibble of 3 gives (3 - 0x7FF000) &
                    // 0xffffff = 0x801003, that is 8392704 + 3.
                    deviceIndex = (value[0] & 0x0F) - 0x7FF000 & 0xffffff;
                    if (frameId == 0x0672) {
                        HashMap<Integer, byte[]> lteeHashMap = new HashMap<>();
                        HashMap<Integer, byte[]> Ltee2HashMap = dataTable.get(deviceIndex);
                        if (Ltee2HashMap == null) return;
                        // Byte 1 low 7 bits go to 0x1001 and its top bit to 0x1002. Byte 2 low 3
                        // bits go to 0x1003 and bit 3 to 0x1004. Byte 3 low 7 bits go to 0x1005
                        // and its top bit to 0x1006. Byte 4 low 7 bits go to 0x1007, and byte 5
                        // low 2 bits go to 0x1008.
                        byte rt3 = (byte) (value[1] & 0x7f);
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1001, new byte[]{rt3});
                        byte rt2 = (byte) ((value[1] >> 7) & 0x01);
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1002, new byte[]{rt2});
                        byte rt1 = (byte) (value[2] & 0x07);
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1003, new byte[]{rt1});
                        byte rt0 = (byte) ((value[2] >> 3) & 0x01);
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1004, new byte[]{rt0});
                        rt2 = (byte)(value[3] & 0x7f);
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1005, new byte[]{rt2});
                        rt1 = (byte)(((value[3] >> 7) & 0x01));
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1006, new byte[]{rt1});
                        rt0 = (byte)(value[4] & 0x7f);
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1007, new byte[]{rt0});
                        rt0 = (byte)(value[5] & 0x03);
                        swapValue(Ltee2HashMap, lteeHashMap, 0x1008, new byte[]{rt0});
                        sendChanges(lteeHashMap, deviceIndex);
                    } else {
                        byte num = (byte) ((value[0] >> 4) & 0x0f);
                        byte rt8 = (byte)((byte)(value[1] & 0x01));
                        byte rt7 = (byte)((value[1] >> 1) & 0x07);
                        byte rt6 = (byte) ((value[1] >> 4) & 0x01);
                        byte rt5 = (byte)(value[2] & 0x7f);
                        byte rt4 = (byte)(value[3] & 0x7f);

                        byte rt3 = (byte)((value[4] >> 3) & 0x1f);
                        byte[] bbb = new byte[]{value[4], value[5]};
                        byte rt2 = (byte) ((ByteUtils.bytesToShort(bbb)>> 6) & 0x1f);
                        byte rt1 = (byte) (value[5] & 0x3f);
                        byte rt0 = (byte) (value[6] & 0x3f);

                        // Bit 0 of byte 1 becomes the high nibble and bit 6 of byte 6 the low one;
                        // both set gives 0x11. Stored records always have a low nibble of 1.
                        rt8 = (byte) ((rt8 << 4) + ((value[6] >> 6) & 0x01));
                        byte rt9 = (byte) (value[7] & 0x03);
                        // When bit 6 of byte 6 is clear, record num is deleted and nothing is
                        // stored or sent.
                        if((byte) ((value[6] >> 6) & 0x01) == 0){
                            HashMap<Byte, byte[]> bytes = allList.get(deviceIndex);
                            if (bytes != null) {
                                bytes.remove(num);
                            }
                            return;
                        }
                        // The frame must hold at least eight bytes. The record's 11 bytes match
                        // the stride used in onPacketReceived and the 0x0200 cell in fillGroup2.
                        byte[] stateData = new byte[]{num, rt8, rt7, rt6, rt5, rt4, rt3, rt2, rt1, rt0, rt9};
                        HashMap<Byte, byte[]> bytes = allList.get(deviceIndex);
                        if (bytes != null) {
                            bytes.put(num, stateData);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onConnectChanged(int state, int deviceIndex, boolean connected) {

    }
    @Override
    public Integer getPrimaryId() {
        return Integer.valueOf(0x1000);
    }

    /**
     * getStartPos is used as the device index. If no device matches, no reply is sent; a device
     * with no records gets a zero-length payload.
     */
    @Override
    public void onPacketReceived(BasePort port, PositionRange positionRange, Frame frame) {
        if ((short) positionRange.getStartOffset() == 0x0200) {
            int deviceIndex = positionRange.getStartPos();
            Iterator<Integer> iterator = allList.keySet().iterator();
            while (iterator.hasNext()) {
                int index = iterator.next();
                if (deviceIndex == index) {
                    HashMap<Byte, byte[]> bytes = allList.get(index);
                    if (bytes == null) {
                        break;
                    }
                    byte[] centData = new byte[bytes.size() * 11];
                    int index1 = 0;
                    Iterator<Byte> iterator1 = bytes.keySet().iterator();
                    while (iterator1.hasNext()) {
                        byte num = iterator1.next();
                        byte[] recordData = bytes.get(num);
                        // Records are copied in the map's key order, which need not follow record
                        // number.
                        System.arraycopy(recordData, 0, centData, index1 * 11, 11);
                        index1++;
                    }
                    sendRequest(port, new DataPacket(positionRange, (short)0, (short)0x0001, centData), frame);

                    break;
                }
            }
        }
    }
}
