/*
 * Singleton device handler that only declares a small field table: group 0 gets one one-byte field
 * and two two-byte fields, and the other groups stay empty. It maps no frame ids, builds no
 * command map and ignores data passed to sendData. It answers buildPacket and parseResponse with
 * shortToBytes(3) whatever the frame or port, so nothing in this class writes to its fields.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import command.CommandEntry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.HashMap;
import java.util.List;

public class ReadOnlyStateHandler extends BaseDevice {
    public static volatile ReadOnlyStateHandler instance;

    public ReadOnlyStateHandler(Context context) {
        super(context);
    }

    /**
     * Double-checked locking on the volatile field; the context matters only on the call that
     * creates the instance.
     */
    public static ReadOnlyStateHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (ReadOnlyStateHandler.class) {
                if (instance == null) {
                    instance = new ReadOnlyStateHandler(context);
                }
            }
        }
        return instance;
    }

    @Override // device.base.BaseDevice
    public void fillGroup0(int groupNumber, HashMap<Integer, byte[]> map) {
        // 0x1000 takes one byte; 0x1001 and 0x1002 take two bytes each.
        map.put(Integer.valueOf(4096), new byte[1]);
        for (int i = 4097; i <= 4098; i++) {
            map.put(Integer.valueOf(i), new byte[2]);
        }
    }

    @Override // device.base.BaseDevice
    public void fillGroup1(int groupNumber, HashMap<Integer, byte[]> map) {
    }

    @Override // device.base.BaseDevice
    public void fillGroup2(int groupNumber, HashMap<Integer, byte[]> map) {

    }

    @Override // device.base.BaseDevice
    public void fillGroup3(int groupNumber, HashMap<Integer, byte[]> map) {

    }

    @Override // device.base.BaseDevice
    public void cacheGroup4(int param) {

    }

    /**
     * No versionTable lookup happens here, so an unknown frame cannot fail this method, and no
     * port, CAN or not, gets anything forwarded.
     */
    @Override // device.base.BaseDevice
    public byte[] buildPacket(BasePort port, BasePort port2, DataFrame dataFrame, Frame newFrame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override // device.base.BaseDevice
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override // device.base.BaseDevice
    public List<Byte> buildCommand(int i) {
        return null;
    }

    @Override // device.base.BaseDevice
    public void handleOtherMessage(Message msg) {

    }

    @Override // device.base.BaseDevice
    public Integer getFlag(int i2) {
        return null;
    }

    @Override // device.base.BaseDevice
    public CommandEntry getResponse(int i, int i2) {
        return null;
    }

    @Override // device.base.BaseDevice
    public void release() {
        super.release();
        // Clearing the field lets the next getInstance build a new handler.
        instance = null;
    }

    @Override // device.base.BaseDevice
    public Integer getPrimaryId() {
        return null;
    }

    @Override // device.base.BaseDevice
    public boolean checkState(int id) {
        return false;
    }

    @Override // device.base.BaseDevice
    public void onConnectChanged(int type, int port, boolean state) {
    }

    /**
     * Returns null rather than an empty map, so callers receive no id mapping at all.
     */
    @Override // device.base.BaseDevice
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override // device.base.BaseDevice
    public void sendData(int devIndex, int id, int field, byte[] payload) {

    }

}
