/*
 * Builds one device-info node when the manager is constructed and registers it in the shared
 * ItemRegistry node map under key 0x6600. The node's address is three bytes: the two bytes from
 * ByteUtils.shortToBytes(102), then a zero build-type byte. Up to 30 bytes of the platform
 * Build.DISPLAY string are copied into the node's version byte array. Every other BaseDevice
 * override returns null, false or a fixed shortToBytes(3), or does nothing, so this manager
 * answers the framework without sending or parsing frames.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Message;

import model.DeviceNode;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import command.CommandEntry;
import command.ItemRegistry;
import app.support.LogUtil;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.HashMap;
import java.util.List;

public class DeviceInfoManager extends BaseDevice {
    public static volatile DeviceInfoManager instance;
    public   DeviceInfoManager (Context context) {
        super(context);
        initDeviceInfo();
    }

    /**
     * Double-checked lazy creation. The first caller's Context is kept, and later contexts are
     * ignored until release clears instance.
     */
    public  static  DeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FaultWarnStore.class) {
                if (instance == null) {
                    instance = new DeviceInfoManager(context);
                }
            }
        }
        return instance;
    }
    /**
     * Runs from the constructor. Calling it again builds a new node and replaces the registry
     * entry at 0x6600.
     */
    public void initDeviceInfo(){
            DeviceNode deviceNode = new DeviceNode();
            byte[] devInfo = new byte[3];
            byte buildType = 0;

            byte[] temp = ByteUtils.shortToBytes(102);
            devInfo[0] = temp[0];
            devInfo[1] = temp[1];
            devInfo[2] = buildType;
            deviceNode.setAddress(devInfo);
            // The build string is copied into this returned array, and nothing is set back on the
            // node afterwards.
            byte[] hardwareVer= deviceNode.getVersionBytes();

            String build;
            build = Build.DISPLAY;

            byte[] src = build.getBytes();
            LogUtil.logInfo("A10", "addDeviceTree-Build.DISPLAY:" + build);
            // Limits the copy to 30 bytes, and a shorter string leaves the rest of the array
            // unchanged. arraycopy throws IndexOutOfBoundsException if the array holds fewer than
            // copyLen bytes.
            int copyLen = Math.min(src.length, 30);

            System.arraycopy(src, 0, hardwareVer, 0, copyLen);

            // When the registry is null the node is built but not registered anywhere.
            if (ItemRegistry.getInstance()!= null){
                ItemRegistry.getInstance().nodeMap.put(0x6600,deviceNode);
            }

    }
    @Override
    public List<Byte> buildCommand(int id) {
        return null;
    }

    @Override
    public byte[] buildPacket(BasePort localPort, BasePort externalPort, DataFrame dataFrame, Frame frame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataframe) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public boolean checkState(int cmd) {
        return false;
    }

    @Override
    public void fillGroup0(int id, HashMap<Integer, byte[]> m) {
    }

    @Override
    public void fillGroup1(int id, HashMap<Integer, byte[]> m) {
    }

    @Override
    public void fillGroup2(int id, HashMap<Integer, byte[]> m) {
    }

    @Override
    public void fillGroup3(int id, HashMap<Integer, byte[]> m) {
    }

    /**
     * Clearing instance makes the next getInstance build a new manager and run initDeviceInfo
     * again.
     */
    @Override
    public void release(){
        super.release();
        instance=null;
    }

    @Override
    public CommandEntry getResponse(int from, int to) {
        return null;
    }

    @Override
    public HashMap<Integer,Integer> getIdMap() {
        return null;
    }

    @Override
    public Integer getFlag(int id) {
        return null;
    }

    @Override
    public void onConnectChanged(int portId, int id, boolean connected) {

    }
    /**
     * Stores an empty slot table for id, replacing any earlier one. Any slot lookup for this id
     * then finds no entry.
     */
    @Override
    public void cacheGroup4(int id) {
        HashMap<Integer, Integer> slotTable = new HashMap<>();
        versionTable.put(id, slotTable);
    }
    @Override
    public void sendData(int id, int type, int cmd, byte[] data) {
    }

    @Override
    public void handleOtherMessage(Message msg) {
        int what = msg.what;
    }
}
