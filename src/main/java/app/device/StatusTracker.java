/*
 * Caches a status device's values and a change counter. parseResponse stores each DataFrame
 * payload in the id's cache under the frame length and bumps a one-byte counter at key 274 when a
 * stored value changes. sendData unpacks a three-byte bit field into one-byte entries of cache
 * 0x5500 and passes them to sendChanges. cacheGroup4 fills versionTable, which buildPacket reads
 * to pick the code it forwards over CAN ports. One lazily built instance is shared until release
 * clears it.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import command.CommandEntry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StatusTracker extends BaseDevice {
    public StatusTracker(Context context) {
        super(context);
    }

    public static volatile StatusTracker instance;
    /**
     * Only the first caller's context is used; release nulls the field so a later call builds a
     * new object.
     */
    public static StatusTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (StatusTracker.class) {
                if (instance == null) {
                    instance = new StatusTracker(context);
                }
            }
        }
        return instance;
    }


    @Override
    public byte[] parseResponse(DataFrame frame) {
        int id = frame.getId();
        int len = frame.getLength();
        byte[] content = frame.getPayload();
        HashMap<Integer, byte[]> cache = (HashMap<Integer, byte[]>) getDataTable().get(id);
        // Length 274 is the counter slot itself, so such a frame is answered with 0x03 and not
        // stored.
        if (len == 274) {
            return ByteUtils.shortToBytes(0x03);
        }
        else if (len<=273){
            // a changed entry bumps the counter stored under 274
            if (!Arrays.toString(cache.get(len)).equals(Arrays.toString(content))){
                // Contents are compared as strings, so an empty slot ("null") counts as changed;
                // the counter goes 5 to 6, and through the byte cast 127 wraps to -128.
                setData(id,274,new byte[]{(byte)(cache.get(274)[0]+1)});
            }
        }

        // Lengths above 274 skip the comparison but are still stored, as are changed and unchanged
        // ones.
        cache.put(len, content);

        return ByteUtils.shortToBytes(0x0);
    }

    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what){
            case 2:
                break;
        }
    }

    @Override
    public byte[] buildPacket(BasePort rPort, BasePort s, DataFrame frame, Frame frame2) {
        int id = frame.getId();
        int len = frame.getLength();
        // The frame length picks the code from the map cacheGroup4 stored for this id, so it must
        // be one of keys 0x2000 to 0x200d.
        int code = versionTable.get(id).get(len);

        // Only SocketCanPort and CanPort frames are forwarded; any other port gets 0x03 and
        // nothing is sent.
        if (!(rPort instanceof SocketCanPort)&& !(rPort instanceof CanPort)){
            return ByteUtils.shortToBytes(0x03);
        }
        else {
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
        return null;
    }

    @Override
    public void cacheGroup4(int id) {
        HashMap<Integer, Integer> map = new HashMap<>();
        // Fourteen entries, each code being the key plus 0x2105; for example 0x2003 maps to
        // 0x4108.
        map.put(0x2000, 0x4105);
        map.put(0x2001, 0x4106);
        map.put(0x2002, 0x4107);
        map.put(0x2003, 0x4108);
        map.put(0x2004, 0x4109);
        map.put(0x2005, 0x410a);
        map.put(0x2006, 0x410b);
        map.put(0x2007, 0x410c);
        map.put(0x2008, 0x410d);
        map.put(0x2009, 0x410e);
        map.put(0x200a, 0x410f);
        map.put(0x200b, 0x4110);
        map.put(0x200c, 0x4111);
        map.put(0x200d, 0x4112);
        versionTable.put(id,map);

    }

    @Override
    public void sendData(int baudRate,int portId, int parity, byte[] data) {
        int D = 0x5500;
        // Only baudRate 0 is handled; 0x5500 is the id that getIdMap pairs with 0x64c.
        if (baudRate == 0){
            updateConnectState(baudRate,D,true);
            if (parity ==0x64c){
                HashMap<Integer,byte[]> needSend = new HashMap<>();
                HashMap<Integer,byte[]> cache = dataTable.get(D);
                if (cache!=null){
                    // At least three data bytes are needed. Byte 0 bits 1 to 7 go to
                    // 0x1001-0x1007, and bit 0 is not read. Each value is collected in needSend
                    // and sent by one sendChanges call at the end.
                    int temp = (data[0]>>1)&0x1;
                    swapValue(cache,needSend,0x1001,new byte[]{(byte) temp});
                    temp = (data[0]>>2)&0x1;
                    swapValue(cache,needSend,0x1002,new byte[]{(byte) temp});
                    temp = (data[0]>>3)&0x1;
                    swapValue(cache,needSend,0x1003,new byte[]{(byte) temp});
                    temp = (data[0]>>4)&0x1;
                    swapValue(cache,needSend,0x1004,new byte[]{(byte) temp});
                    temp = (data[0]>>5)&0x1;
                    swapValue(cache,needSend,0x1005,new byte[]{(byte) temp});
                    temp = (data[0]>>6)&0x1;
                    swapValue(cache,needSend,0x1006,new byte[]{(byte) temp});
                    temp = (data[0]>>7)&0x1;
                    swapValue(cache,needSend,0x1007,new byte[]{(byte) temp});
                    // Byte 1 holds four two-bit fields, low bits first: 0xB4 gives 0, 1, 3 and 2
                    // for 0x1008 to 0x100b.
                    temp = (data[1]&0x3);
                    swapValue(cache,needSend,0x1008,new byte[]{(byte) temp});
                    temp = (data[1]>>2)&0x3;
                    swapValue(cache,needSend,0x1009,new byte[]{(byte) temp});
                    temp = (data[1]>>4)&0x3;
                    swapValue(cache,needSend,0x100a,new byte[]{(byte) temp});
                    temp = (data[1]>>6)&0x3;
                    swapValue(cache,needSend,0x100b,new byte[]{(byte) temp});
                    // Byte 2 bits 0 to 5 fill 0x100c to 0x1011.
                    temp = (data[2])&0x1;
                    swapValue(cache,needSend,0x100c,new byte[]{(byte) temp});
                    temp = (data[2]>>1)&0x1;
                    swapValue(cache,needSend,0x100d,new byte[]{(byte) temp});
                    temp = (data[2]>>2)&0x1;
                    swapValue(cache,needSend,0x100e,new byte[]{(byte) temp});
                    temp = (data[2]>>3)&0x1;
                    swapValue(cache,needSend,0x100f,new byte[]{(byte) temp});
                    temp = (data[2]>>4)&0x1;
                    swapValue(cache,needSend,0x1010,new byte[]{(byte) temp});
                    temp = (data[2]>>5)&0x1;
                    swapValue(cache,needSend,0x1011,new byte[]{(byte) temp});
                    sendChanges(needSend,D);
                }
            }
        }
    }

    @Override
    public void fillGroup0(int groupId, HashMap<Integer, byte[]> cache) {
        // Eighteen one-byte slots covering the keys 0x1001 to 0x1011 that sendData writes.
        for (int i = 0x1000; i<=0x1011;i++)cache.put(i,new byte[1]);
    }

    @Override
    public void fillGroup1(int groupId, HashMap<Integer, byte[]> cache) {

    }

    @Override
    public void fillGroup2(int groupId, HashMap<Integer, byte[]> cache) { }

    @Override
    public void fillGroup3(int groupId, HashMap<Integer, byte[]> cache) {
        // Keys 0x100 to 0x111 equal the frame lengths 256 to 273 that parseResponse stores under;
        // the one-byte 0x112 is 274, the counter slot.
        for (int i = 0x100; i<=0x108;i++)cache.put(i,new byte[40]);
        for (int i = 0x109; i<=0x111;i++)cache.put(i,new byte[2]);
        cache.put(0x112,new byte[1]);
    }

    @Override
    public void onConnectChanged(int port,int baudId,boolean connect) { }

    @Override
    public CommandEntry getResponse(int portId,int id) {
        return null;
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public Integer getFlag(int cid) {
        return flagTable.get(cid);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // 21760 is 0x5500, the cache key sendData writes, so getFlag(0x64c) finds it once this has
        // run.
        flagTable.put(0x64c,21760);
        return flagTable;
    }


}
