/*
 * Keeps one process-wide device whose group-0 state template holds a one-byte slot at 0x1000 and
 * two-byte slots at 0x1001 to 0x1003, and whose extra data is the byte entries in cacheMap joined
 * end to end. getInstance lazily builds the instance under a class lock. release shuts down
 * detectExecutor if it is set and clears the instance, so a later call starts over. Most other
 * base-class hooks return null or false, do nothing, or return the fixed two-byte encoding of
 * 0x03.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;
import command.CommandEntry;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基础设备类
 */

public class BasicDevice extends BaseDevice {


    /**
     * Created lazily by getInstance and reset to null by release, so the next getInstance after a
     * release builds a fresh device. volatile lets the unlocked first check in getInstance see a
     * fully built instance.
     */
    public static volatile BasicDevice instance;
    /* Detected temperature sensors (port 0x8005) and their age in ExpiryTask3 passes. */
    public ConcurrentHashMap<String, byte[]> cacheMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, AtomicInteger> expiryCount = new ConcurrentHashMap<>();
    /**
     * Null unless something assigns it; release shuts it down only when it is set and then drops
     * the reference.
     */
    public ScheduledExecutorService detectExecutor = null;

    public BasicDevice(Context context) {
        super(context);
    }

    public static BasicDevice getInstance(Context context) {
        if (instance == null) {
            synchronized (BasicDevice.class) {
                if (instance == null) {
                    instance = new BasicDevice(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void release() {
        super.release();
        if (detectExecutor != null) {
            detectExecutor.shutdown();
            detectExecutor = null;
        }
        instance=null;
    }

    /** The detected sensors' entries one after another (query 0x0200). */
    @Override
    public byte[] getExtraData() {
        // ConcurrentHashMap values have no defined order, so entries come out in whatever order
        // the map iterates; an empty map gives an empty array.
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (byte[] entry : cacheMap.values()) {
            entries.write(entry, 0, entry.length);
        }
        return entries.toByteArray();
    }

    @Override
    public CommandEntry getResponse(int frameId, int cmd) {
        return null;
    }

    @Override
    public Integer getFlag(int id) {
        return null;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public void onConnectChanged(int baudRate, int parity, boolean isConnected) {

    }

    @Override
    public List<Byte> buildCommand(int frameId) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes(0x03);
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort targetPort, DataFrame dataFrame, Frame frame) {
        return ByteUtils.shortToBytes(0x03);
    }

    @Override
    public boolean checkState(int id) {
        return false;
    }

    @Override
    public void cacheGroup4(int id) {

    }

    @Override
    public void fillGroup0(int id, HashMap<Integer, byte[]> state) {
        //状态段
        state.put(0x1000, new byte[1]);
        //参数段
        for (int i = 0x1001; i <= 0x1003; i++) {
            state.put(i, new byte[2]);
        }
    }

    @Override
    public void fillGroup1(int id, HashMap<Integer, byte[]> state) {

    }

    @Override
    public void fillGroup2(int id, HashMap<Integer, byte[]> state) {

    }

    @Override
    public void fillGroup3(int id, HashMap<Integer, byte[]> state) {

    }

    @Override
    public void handleOtherMessage(Message msg) {

    }

    @Override
    public void sendData(int id, int port, int sourceType, byte[] data) {

    }
}
