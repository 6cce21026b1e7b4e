/*
 * Handles data for cache 0x4d00 in two forms: on port 0 it decodes bit-packed readings, and on
 * other ports it parses frames starting with 0xf0. sendRegisterCommand sends a request and arms
 * handler message 2 as a timeout. handleOtherMessage resends on that timeout up to a limit, and a
 * 0x06 reply cancels it and starts a new request. buildPacket builds headers for non-CAN ports or
 * forwards frames on CAN ports, using codes cacheGroup4 picked per id. Decoded values are pushed
 * through sendChanges.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;
import app.ixrotro.SocketCanPort;
import app.ixrotro.CanPort;
import command.CommandEntry;
import command.ItemRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class TerminalStatus extends BaseDevice {
    public TerminalStatus(Context context) {
        super(context);
    }

    public static volatile TerminalStatus instance;
    public static TerminalStatus getInstance(Context context) {
        if (instance == null) {
            synchronized (TerminalStatus.class) {
                if (instance == null) {
                    instance = new TerminalStatus(context);
                }
            }
        }
        return instance;
    }

    /**
     * Counts register timeouts; onConnectChanged and the 0x06 branch of sendData set it back to 0
     * before a fresh request.
     */
    public int retryCount = 0;

    public final void sendRegisterCommand() {
        // Bytes 2-3 hold 0x000e, the value cacheGroup4 gives key 0 for ids outside the device id
        // map; 19712 in sendRaw is 0x4d00.
        byte[] regCommand = new byte[]{(byte) 0xf0, 0x03, 00, 0x0e, 00, 0x02, 00, 0x00};
        appendChecksum(regCommand);
        sendRaw(19712,1,regCommand,300);
        handler.sendEmptyMessageDelayed(2,1000L);//设置1秒超时
    }

    @Override
    public byte[] parseResponse(DataFrame frame) {
        return ByteUtils.shortToBytes(0x03);
    }

    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what){
            case 2:
                // Starting from 0, the first timeout makes it 1 and resends, the second 2 and
                // resends, and the third 3 and stops, so at most three requests go out.
                retryCount++;
                if (retryCount< 3){  //最多发3次，超过就忽略
                    sendRegisterCommand();
                }
                break;
        }
    }

    @Override
    public byte[] buildPacket(BasePort rPort, BasePort s, DataFrame frame, Frame frame2) {
        int id = frame.getId();
        int len = frame.getLength();
        // The frame length keys this id's map from cacheGroup4, so it must be 0, 0x2000, 0x2001,
        // 0x2002 or 0x2003.
        int code = versionTable.get(id).get(len);
        if (!(rPort instanceof SocketCanPort) && !(rPort instanceof CanPort)){
            byte t;
            // The type byte is 0x10 for encrypted frames and 0x06 otherwise, the same two reply
            // kinds sendData passes to handleAck.
            if (frame.isEncrypted())t = 0x10;
            else t =0x06;
            // The header holds 0xf0, the type, bytes 2 and 3 of intToBytes(code), 0x00, and the
            // payload length cast to byte, so a length over 255 wraps.
            byte[] command = new byte[]{(byte) 0xf0, t,ByteUtils.intToBytes(code)[2],ByteUtils.intToBytes(code)[3],0x00, (byte) frame.getPayload().length};
            sendWithTimeout(rPort,s,command,code,frame,frame2);
        }
        else {
            // For key 0 the payload is cut to its second byte, so it must hold at least two.
            if (len==0) frame.setPayload(new byte[]{frame.getPayload()[1]});
            forwardCommand(rPort,s,code,frame,frame2);
        }
        return null;
    }

    @Override
    public boolean checkState(int id) {
        return false;
    }

    @Override
    public List<Byte> buildCommand(int len) {
        List<Byte> m = new ArrayList<>();
        m.add((byte) 0xf0);
        return m;
    }

    @Override
    public void cacheGroup4(int id) {
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(0x2002, 0x202);
        map.put(0x2003, 0x203);
        // MainService must already exist; ids in its device id map get codes 0x206b, 0x40f1 and
        // 0x40f2, and others get 0x0e, 0x200 and 0x201.
        if (MainService.getInstance().getDeviceIdMap().containsKey(id)){
            map.put(0, 0x206b);
            map.put(0x2000, 0x40f1);
            map.put(0x2001, 0x40f2);
        }
        else {
            map.put(0, 0x0e);
            map.put(0x2000, 0x200);
            map.put(0x2001, 0x201);
        }
        versionTable.put(id,map);
    }

    @Override
    public void sendData(int port,int baudId,int id, byte[] data) {
        int D = 0x4d00;
        updateConnectState(port,D,true);

        if (port ==0){
            HashMap<Integer,byte[]> needSend = new HashMap<>();
            HashMap<Integer,byte[]> cache = dataTable.get(D);
            if (cache!=null){
                // Three 12-bit fields: the top 12 bits of bytes 0-1, the low 12 bits of bytes 1-2,
                // and the top 12 bits of bytes 4-5. They are offset by 900, 1800 and 1800, so a
                // raw 1000 stores 100 and a raw 0 stores -900.
                int temp = (ByteUtils.bytesToShort(new byte[]{data[0],data[1]})>>4)&0xfff;
                swapValue(cache,needSend,0x1100,ByteUtils.shortToBytes((short) (temp-900)));
                temp = ByteUtils.bytesToShort(new byte[]{data[1],data[2]})&0xfff;
                swapValue(cache,needSend,0x1101,ByteUtils.shortToBytes((short) (temp-1800)));
                temp = (ByteUtils.bytesToShort(new byte[]{data[4],data[5]})>>4)&0xfff;
                swapValue(cache,needSend,0x1102,ByteUtils.shortToBytes((short) (temp-1800)));
                sendChanges(needSend,D);
            }
        }
        else {
            // In a 0xf0 0x03 reply, byte 3 equals the number of value bytes read from offset 4: 2,
            // 6, 9 or 0x17 (23).
            if (data[0] == (byte) 0xf0 && (data[1] == 0x03)) {
                switch (data[3]) {
                    case 2:
                        HashMap<Integer,byte[]> needSend = new HashMap<>();
                        HashMap<Integer,byte[]> cache = dataTable.get(D);
                        if (cache!=null){
                            // Key 0 is the two-byte slot from fillGroup2, and it is written only
                            // when bytes 4 and 5 exist.
                            if (data.length>5){
                                swapValue(cache,needSend,0x0000,new byte[]{data[4],data[5]});
                            }
                            sendChanges(needSend,D);
                        }
                        break;
                    case 6:
                    case 9:
                    case 0x17:
                        needSend = new HashMap<>();
                        cache = dataTable.get(D);
                        if (cache!=null){
                            swapValue(cache,needSend,0x1100,new byte[]{data[4],data[5]});
                            swapValue(cache,needSend,0x1101,new byte[]{data[6],data[7]});
                            swapValue(cache,needSend,0x1102,new byte[]{data[8],data[9]});
                            // 0x17 is 23, so it passes this test too and gets the 0x1002-0x1004
                            // bytes as well as the pairs below.
                            if (data[3]>=9){
                                swapValue(cache,needSend,0x1002,new byte[]{data[10]});
                                swapValue(cache,needSend,0x1003,new byte[]{data[11]});
                                swapValue(cache,needSend,0x1004,new byte[]{data[12]});
                            }
                            if (data[3] ==0x17){
                                swapValue(cache,needSend,0x1103,new byte[]{data[13],data[14]});
                                swapValue(cache,needSend,0x1104,new byte[]{data[15],data[16]});
                                swapValue(cache,needSend,0x1105,new byte[]{data[17],data[18]});
                                swapValue(cache,needSend,0x1106,new byte[]{data[19],data[20]});
                                swapValue(cache,needSend,0x1107,new byte[]{data[21],data[22]});
                                swapValue(cache,needSend,0x1108,new byte[]{data[23],data[24]});
                                swapValue(cache,needSend,0x1109,new byte[]{data[25],data[26]});
                            }
                            sendChanges(needSend,D);
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (data[0] == (byte) 0xf0 && (data[1] == 0x10)) {

                handleAck(data);

            }
            else if (data[0] == (byte) 0xf0 && (data[1] == 0x06)
                    ) {
                // A 0x06 reply completes the pending request, cancels the register timeout, and
                // sends a fresh register request with the count at 0.
                handleAck(data);
                retryCount=0;
                if (handler.hasMessages(2))handler.removeMessages(2);
                sendRegisterCommand();
            }
        }
    }

    /**
     * Bytes 2 and 3 are where buildPacket's header puts the code; the request for that value
     * completes with a zero result.
     */
    public final void handleAck(byte[] data) {
        completeRequest(ByteUtils.bytesToShort(new byte[]{data[2],data[3]}),ByteUtils.shortToBytes(0));
    }

    @Override
    public void fillGroup0(int groupId, HashMap<Integer, byte[]> cache) {
        cache.put(0x1000, new byte[1]);
        byte[] info = new byte[160];
        // local time in seconds
        byte[] time = ByteUtils.intToBytes((int) ((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000L));
        byte[] code = ByteUtils.intToBytes(3001);
        // Only the first 16 of the 160 bytes are set: 77 at byte 2, the bytes of 3001, the four
        // time bytes, and 1 in the last byte.
        System.arraycopy(new byte[]{0, 0, 77, 0, code[0], code[1], code[2], code[3], time[0], time[1], time[2], time[3], 0, 0,
                0, 1}, 0, info, 0, 16);
        cache.put(0x1001, info);
        for (int i = 0x1002; i<=0x1004;i++)cache.put(i,new byte[]{1});
    }

    @Override
    public void fillGroup1(int groupId, HashMap<Integer, byte[]> cache) {
        for (int i = 0x1100; i<=0x1109;i++)cache.put(i,new byte[2]);
    }

    @Override
    public void fillGroup2(int groupId, HashMap<Integer, byte[]> cache) {
        cache.put(0,new byte[2]);
    }

    @Override
    public void fillGroup3(int groupId, HashMap<Integer, byte[]> cache) { }

    @Override
    public void onConnectChanged(int port,int baudId,boolean connect) {
        if (connect){
            if (port !=0){
                // Connecting on a nonzero port restarts the retry count, sends a register request,
                // and zeroes and pushes the 160-byte info entry.
                retryCount =0;
                sendRegisterCommand();
                HashMap<Integer,byte[]> needSend = new HashMap<>();
                HashMap<Integer,byte[]>  cache = dataTable.get(0x4d00);
                if (cache!=null){
                    swapValue(cache,needSend,0x1001,new byte[160]);
                    sendChanges(needSend,0x4d00);
                }
            }
        }
        else {
            // On disconnect the node stored for baudId is removed; for nonzero ports fillCache
            // then runs for groups 1, 0 and 2 under baudId.
            if (ItemRegistry.getInstance()!=null)
                ItemRegistry.getInstance().nodeMap.remove((Integer) baudId);
            if (port !=0){
                fillCache(1,baudId);
                fillCache(0,baudId);
                fillCache(2,baudId);
            }
        }
    }

    @Override
    public CommandEntry getPendingCommand(int id) {
        CommandEntry entry = new CommandEntry();
        byte t;
        {
            t = (byte) 0xff;
            byte[] command = new byte[]{(byte) 0xf0, t, 00,0x03, 00,0x02,00,0x01,00,0x00};
            appendChecksum(command);
            entry.data = command;
        }
        return entry;
    }

    @Override
    public CommandEntry getResponse(int portId,int id) {
        CommandEntry entry = new CommandEntry();
        {
            // Neither argument is used; 0x17 here matches the largest reply case sendData decodes.
            byte[] command = new byte[]{(byte) 0xf0, 0x03, 0x01,0x00, 00,0x17,00,0x00};
            appendChecksum(command);
            entry.data = command;
        }

        return entry;
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    @Override
    public Integer getPrimaryId() {
        return 0x1000;
    }

    @Override
    public Integer getFlag(int cid) {
        return flagTable.get(cid);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        flagTable.put(0x648,0x4d00);
        return flagTable;
    }

}
