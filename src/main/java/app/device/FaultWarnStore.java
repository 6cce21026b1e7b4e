/*
 * Supplies a device whose real content is the schema of fault_warn_table plus some identity data;
 * parseResponse and buildPacket both just return shortToBytes(0x03), and most other hooks do
 * nothing or return null. The fill methods reserve zeroed cache slots and load a 30-byte serial
 * from a file. buildDeviceTree reads that serial back from group 0x4e00 key 0x1100, adds the build
 * display string, and registers the resulting DeviceNode. One shared instance is built lazily and
 * dropped by release.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.support.LogUtil;
import app.util.ByteUtils;
import model.DeviceNode;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;
import command.CommandEntry;
import command.ItemRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaultWarnStore extends BaseDevice {
    public FaultWarnStore(Context context) {
        super(context);
    }

    public static volatile FaultWarnStore instance;
    /**
     * Double-checked locking on a volatile field; only the first caller's context is used, and
     * later calls ignore their argument until release nulls the field.
     */
    public static FaultWarnStore getInstance(Context context) {
        if (instance == null) {
            synchronized (FaultWarnStore.class) {
                if (instance == null) {
                    instance = new FaultWarnStore(context);
                }
            }
        }
        return instance;
    }


    @Override
    public byte[] parseResponse(DataFrame frame) {
        return ByteUtils.shortToBytes(0x03);
    }

    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what){

        }
    }

    @Override
    public byte[] buildPacket(BasePort rPort, BasePort s, DataFrame frame, Frame frame2) {
        // Nothing is sent for any port or frame; the same 0x03 result as parseResponse comes back.
        return ByteUtils.shortToBytes(0x03);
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
    }

    @Override
    public void sendData(int port,int baudId,int id, byte[] data) { }

    @Override
    public void fillGroup0(int groupId, HashMap<Integer, byte[]> cache) {
        // Group 0 only reserves zeroed slots: one byte under 0x1000 and 110 bytes under 0x1001.
        cache.put(0x1000, new byte[1]);
        cache.put(0x1001, new byte[110]);
    }

    @Override
    public void fillGroup1(int groupId, HashMap<Integer, byte[]> cache) {
        // A zeroed 30-byte serial goes in first so the key exists even when the file read yields a
        // null or empty string.
        cache.put(0x1100, new byte[30]);
        {
            // The path is the mid.private system property, or /private when unset, followed by
            // /serialsFile.
            String vesionId= readFile(System.getProperty("mid.private", "/private") + "/serialsFile");
            LogUtil.logInfo("A7","addCacheData-serial:"+vesionId);
            if (!TextUtils.isEmpty(vesionId)){
                byte[] newSerial = new byte[30];
                // At most 30 encoded bytes are copied and the rest stay zero, so "AB12" becomes 4
                // bytes plus 26 zeros; the cut counts bytes, not characters.
                System.arraycopy(vesionId.getBytes(), 0, newSerial,
                        0, Math.min(vesionId.getBytes().length, 30));
                cache.put(0x1100, newSerial);
            }
        }
        cache.put(0x1101, new byte[15]);
    }

    @Override
    public void fillGroup2(int groupId, HashMap<Integer, byte[]> cache) {}

    @Override
    public void fillGroup3(int groupId, HashMap<Integer, byte[]> cache) { }

    @Override
    public void onNames(HashMap<Integer, String> names) {
        names.put(0x4e1101,"code");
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
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public List<String> listNames() {
        List<String> m = new ArrayList<>();
        m.add("id");
        m.add("sub");
        m.add("timestamp");
        m.add("role");
        m.add("type");
        m.add("code");
        m.add("flag");
        return m;
    }
    @Override
    public HashMap<String, String> getStringMap() {
        HashMap<String,String> map = new HashMap<>();
        map.put("fault_warn_table","CREATE TABLE IF NOT EXISTS fault_warn_table" +
                " (id integer primary key,sub integer default 0,timestamp integer default 0,role integer default 0,type integer default 0," +
                "code text default '',flag integer default 1);");
        return map;
    }
    @Override
    public HashMap<String, Integer> getIntMap() {
        HashMap<String,Integer> map = new HashMap<>();
        map.put("fault_warn_table",10000);
        return map;
    }

    @Override
    public List<String> listAliases() {
        List<String> m = new ArrayList<>();
        m.add("id");
        m.add("sub");
        m.add("timestamp");
        m.add("role");
        m.add("type");
        m.add("code");
        m.add("flag");
        return m;
    }

    @Override
    public String getSerial() {
        return "fault_warn_table";
    }

    public void buildDeviceTree(){
        DeviceNode node = new DeviceNode();
        // The label is set only when group 0x4e00 exists and its 0x1100 entry is exactly 30 bytes,
        // the size fillGroup1 gives it.
        if (dataTable.get(0x4e00)!=null){
            byte[] serial = dataTable.get(0x4e00).get(0x1100);
            if (serial.length==30)node.setLabel(serial);
        }
        node.setAddress(new byte[]{ByteUtils.shortToBytes(78)[0],ByteUtils.shortToBytes(78)[1],0});
        byte[] byte_07A = node.getVersionBytes();
        String version = android.os.Build.DISPLAY;
        byte[] vesion = version.getBytes();
        LogUtil.logInfo("A7","addDeviceTree-Build.DISPLAY:"+version);
        // Up to 30 bytes of the build string are written into the array getVersionBytes returned,
        // which must hold at least that many.
        System.arraycopy(vesion, 0, byte_07A,
                0, Math.min(vesion.length, 30));
        // Port map size minus one, cast to byte: 5 ports give 4, and an empty map gives -1.
        if (MainService.getInstance()!=null)node.setChildCount((byte) (MainService.getInstance().getPortMap().size()-1));
        // The node is stored under 0x4e00, the key the serial was read from; this is skipped when
        // no registry exists.
        if (ItemRegistry.getInstance()!=null)ItemRegistry.getInstance().nodeMap.put(0x4e00,node);
    }
}
