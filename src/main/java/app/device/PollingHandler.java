/*
 * Runs a polled request/reply exchange with a device grouped under 3840 over non-CAN ports.
 * startPolling sends a checksummed status request and schedules handler message 1, which
 * handleOtherMessage uses to resend until pollCount reaches 3. sendData tells replies apart by
 * their leading bytes. It splits the two status replies into keys of the 3840 data table and
 * publishes them with sendChanges. Acknowledgements of writes built by buildPacket complete the
 * pending request through handleAck. onConnectChanged resets pollCount and restarts polling.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import command.CommandEntry;
import command.ItemRegistry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PollingHandler extends BaseDevice {
    public static volatile PollingHandler instance;
    /**
     * Counts message-1 timeouts since the last restart; at 3 or more no further resend happens.
     */
    public int pollCount = 0;

    public PollingHandler(Context context) {
        super(context);
    }

    public static PollingHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (PollingHandler.class) {
                if (instance == null) {
                    instance = new PollingHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * The sixth byte, -98, is what sendData matches in a reply's fourth byte to recognise the
     * answer.
     */
    public final void startPolling() {
        byte[] command = {-64, 3, 0, 12, 0, -98, 0, 0};
        appendChecksum(command);
        sendRaw(3840, 1, command, 300);
        // Message 1 after one second drives the resend in handleOtherMessage unless a -98 reply
        // removes it first.
        this.handler.sendEmptyMessageDelayed(1, 1000L);
    }

    public final void handleAck(byte[] response) {
        // Bytes 2 and 3 sit where buildPacket writes the last two bytes of intToBytes(version);
        // they are handed to completeRequest with code 0.
        completeRequest(ByteUtils.bytesToShort(new byte[]{response[2], response[3]}), ByteUtils.shortToBytes(0));
    }

    @Override
    public List<Byte> buildCommand(int i) {
        ArrayList<Byte> list = new ArrayList<>();
        list.add((byte) -64);
        return list;
    }

    @Override
    public CommandEntry getPendingCommand(int i) {
        byte[] command = {-64, -1, 0, 3, 0, 2, 0, 1, 0, 0};
        appendChecksum(command);
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.data = command;
        return commandEntry;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        setData(dataFrame.getId(), dataFrame.getLength(), dataFrame.getPayload());
        return ByteUtils.shortToBytes(0);
    }

    @Override
    public void handleOtherMessage(Message message) {
        // Retry polling up to three times until a reply arrives
        if (message.what == 1) {
            // Starting from 0 this gives the first send plus two resends: counts 1 and 2 resend,
            // and count 3 stops.
            int count = this.pollCount + 1;
            this.pollCount = count;
            if (count < 3) {
                startPolling();
            }
        }
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort otherPort, DataFrame dataFrame, Frame frame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        // The value is unboxed, so cacheGroup4 must have filled the table for id with this length.
        int version = this.versionTable.get(id).get(length);
        // Only non-CAN ports are written to; CAN ports get code 3.
        if (!(port instanceof SocketCanPort) && !(port instanceof CanPort)) {
            byte[] header;
            if (!dataFrame.isEncrypted()) {
                // Header: -64, type 6, the last two bytes of intToBytes(version), 0, and the
                // payload length cast to byte, so lengths above 255 lose their high bits.
                header = new byte[]{-64, 6, ByteUtils.intToBytes(version)[2], ByteUtils.intToBytes(version)[3], 0, (byte) dataFrame.getPayload().length};
            } else {
                // Encrypted frames use type 16, which matches the -64,16 acknowledgement in
                // sendData, but only for key 8192; other keys pass a null header to
                // sendWithTimeout.
                header = length == 8192 ? new byte[]{-64, 16, ByteUtils.intToBytes(version)[2], ByteUtils.intToBytes(version)[3], 0, (byte) dataFrame.getPayload().length} : null;
            }
            sendWithTimeout(port, otherPort, header, version, dataFrame, frame);
            return null;
        }
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public boolean checkState(int i) {
        return false;
    }

    @Override
    public void cacheGroup4(int mainDeviceId) {
        HashMap<Integer, Integer> table = new HashMap<>();
        // Nested MapPutUtil.putAndReturn calls build the first entries; the outermost result is
        // mapped to 20.
        table.put(MapPutUtil.putAndReturn(19, table,MapPutUtil.putAndReturn(17, table,MapPutUtil.putAndReturn(13, table,MapPutUtil.putAndReturn(12, table,MapPutUtil.putAndReturn(4266, table,8192,0),1),2),3),4),20);
        // Then maps keys 5–72 to key plus 16, for example 5 to 21 and 72 to 88, replacing any
        // earlier entry with those keys.
        for (int i = 5; i <= 72; i++) {
            table.put(i, i + 16);
        }
        this.versionTable.put(mainDeviceId ,table);
    }

    @Override
    public void fillGroup1(int i, HashMap<Integer, byte[]> map) {
    }

    @Override
    public void sendData(int portType, int flag, int messageType, byte[] rawData) {
        Integer deviceId = 3840;
        // Any incoming data, even an unrecognised frame, marks 3840 connected on this port type.
        updateConnectState(portType, 3840, true);
        // This matches the reply to the getResponse request, whose sixth byte is also 30; its
        // payload starts at byte 4 and reaches byte 33.
        if (rawData[0] == -64 && rawData[1] == 3 && rawData[3] == 30) {
            HashMap<Integer, byte[]> data = this.dataTable.get(deviceId);
            HashMap<Integer, byte[]> changes = new HashMap<>();
            if (data == null || rawData[3] < 30) {
                return;
            }
            swapValue(data,changes,4097,new byte[]{rawData[4],rawData[5]});
            swapValue(data,changes,4098,new byte[]{rawData[6],rawData[7]});
            swapValue(data,changes,4099,new byte[]{rawData[8],rawData[9]});
            swapValue(data,changes,4100,new byte[]{rawData[10],rawData[11]});
            swapValue(data,changes,4101,new byte[]{rawData[12],rawData[13]});
            swapValue(data,changes,4102,new byte[]{rawData[14],rawData[15]});
            swapValue(data,changes,4103,new byte[]{rawData[16],rawData[17]});
            // Low three bits only: 0x0D becomes 5.
            swapValue(data,changes,4104,new byte[]{(byte) (rawData[31]&7)});
            // Ten 16-byte slots; at most four are used below and the rest stay zero.
            byte[] records = new byte[160];
            ArrayList<Integer> sensorValues = new ArrayList<>();
            // Bits are tested on the sign-extended byte, which still works: 0x90 in byte 30 sets
            // bits 7 and 4, adding 8402 then 8403 as records 0 and 1.
            if ((rawData[29]>>1&1) == 1) {
                sensorValues.add(8401);
            }
            if ((rawData[29]>>2&1) == 1) {
                sensorValues.add(9102);
            }
            if ((rawData[30]>>7&1) == 1) {
                sensorValues.add(8402);
            }
            if ((rawData[30]>>4&1) == 1) {
                sensorValues.add(8403);
            }
            // 16-byte records: 4-byte group id followed by 4-byte code
            for (int index = 0; index < sensorValues.size(); index++) {
                System.arraycopy(ByteUtils.intToBytes(3840),0,records,index * 16,4);
                System.arraycopy(ByteUtils.intToBytes(sensorValues.get(index)),0,records,index*16+4,4);
            }
            swapValue(data,changes,4105,records);
            swapValue(data,changes,4110,new byte[]{rawData[32],rawData[33]});
            sendChanges(changes,3840);
        } else if (rawData[0] == -64 && rawData[1] == 3 && rawData[3] == -98) {
            // This matches the reply to startPolling's request, so a pending retry is cancelled
            // and pollCount = 3 keeps any later message 1 from resending.
            if (this.handler.hasMessages(1)) {
                this.pollCount = 3;
                this.handler.removeMessages(1);
            }
            HashMap<Integer, byte[]> data = this.dataTable.get(deviceId);
            if (data == null) return;
            HashMap<Integer, byte[]> changes = new HashMap<>();
            swapValue(data,changes,0,new byte[]{rawData[4],rawData[5]});
            swapValue(data,changes,1,new byte[]{rawData[6],rawData[7]});
            swapValue(data,changes,2,new byte[]{rawData[14],rawData[15]});
            swapValue(data,changes,3,new byte[]{rawData[18],rawData[19]});
            swapValue(data,changes,4,new byte[]{rawData[20],rawData[21]});
            // Array initializers evaluate left to right, so each idx++ pair keeps wire order; keys
            // 5–11 read bytes 22–35.
            int idx = 22;
            for (int key = 5; key <= 11; key++) {
                swapValue(data,changes,key,new byte[]{rawData[idx++],rawData[idx++]});
            }
            // Keys 12 and 13 take three bytes each, matching fillGroup2; bytes 8–13 and 16–17 are
            // never read.
            swapValue(data,changes,12,new byte[]{rawData[36],rawData[37],rawData[38]});
            swapValue(data,changes,13,new byte[]{rawData[39],rawData[40],rawData[41]});
            idx = 42;
            for (int key = 14; key <= 40; key++) {
                swapValue(data,changes,key,new byte[]{rawData[idx++],rawData[idx++]});
            }
            // Keys 41 and 42 take four bytes each, then keys 43–71 read bytes 104–161, so this
            // reply needs at least 162 bytes.
            swapValue(data,changes,41,new byte[]{rawData[96],rawData[97],rawData[98],rawData[99]});
            swapValue(data,changes,42,new byte[]{rawData[100],rawData[101],rawData[102],rawData[103]});
            idx = 104;
            for (int key = 43; key <= 71; key++) {
                swapValue(data,changes,key,new byte[]{rawData[idx++],rawData[idx++]});
            }
            sendChanges(changes,3840);
        } else if (rawData[0] == -64 && rawData[1] == 16) {
            handleAck(rawData);
        } else if ((rawData[0] & 255) != 192 || rawData[1] != 6) {
        } else {
            handleAck(rawData);
            this.pollCount = 0;
            startPolling();
        }
    }

    @Override
    public void fillGroup3(int i, HashMap<Integer, byte[]> map) {
        map.put(256, new byte[2]);
        map.put(257, new byte[2]);
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    @Override
    public void fillGroup0(int i, HashMap<Integer, byte[]> map) {
        int x = 4096;
        map.put(x++, new byte[]{0});
        for (; x <= 4103; x++) {
            map.put(x, new byte[2]);
        }
        map.put(x++, new byte[]{0});
        // Key 4105 defaults to ten empty 16-byte records, except the first, which holds 0,0,15,0
        // and the four bytes of intToBytes(1).
        byte[] records = new byte[160];
        byte[] codeBytes = ByteUtils.intToBytes(1);
        byte[] record = {0, 0, 15, 0, codeBytes[0], codeBytes[1], codeBytes[2], codeBytes[3], 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(record, 0, records, 0, 16);
        map.put(x++, records);
        for (; x <= 4110; x++) {
            map.put(x, new byte[2]);
        }
    }

    @Override
    public void fillGroup2(int i, HashMap<Integer, byte[]> map) {
        // Sizes match the byte counts sendData reads for keys 0–71; key 72 is laid out but
        // sendData never writes it.
        for (int key = 0; key <= 11; key++) {
            map.put(key, new byte[2]);
        }
        map.put(12, new byte[3]);
        map.put(13, new byte[3]);
        for (int key = 14; key <= 40; key++) {
            map.put(key, new byte[2]);
        }
        map.put(41, new byte[4]);
        map.put(42, new byte[4]);
        for (int key = 43; key <= 72; key++) {
            map.put(key, new byte[2]);
        }
    }

    @Override
    public Integer getFlag(int i) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public void onConnectChanged(int portType, int deviceId, boolean isConnected) {
        if (isConnected) {
            // On connect with a nonzero portType, the record buffer is cleared before polling
            // restarts.
            if (portType != 0) {
                this.pollCount = 0;
                setData(3840, 4105, new byte[160]);
                startPolling();
                return;
            }
            return;
        }
        // On disconnect, the registry entry keyed by deviceId is removed.
        if (ItemRegistry.getInstance() != null) {
            ItemRegistry.getInstance().nodeMap.remove(deviceId);
        }
        if (portType != 0) {
            fillCache(0, deviceId);
            fillCache(2, deviceId);
        }
    }

    @Override
    public CommandEntry getResponse(int portType, int command) {
        // Its sixth byte, 30, is the value sendData expects in the fourth byte of the reply.
        byte[] request = {-64, 3, 1, 0, 0, 30, 0, 0};
        appendChecksum(request);
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.data = request;
        return commandEntry;
    }

    @Override
    public Integer getPrimaryId() {
        return 4096;
    }
}
