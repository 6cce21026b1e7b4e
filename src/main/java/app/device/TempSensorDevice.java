package app.device;

import android.content.Context;
import android.os.Message;

import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import command.CommandEntry;
import device.base.BaseDevice;
import device.base.BasePort;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The temperature-sensor device of group 0x800500 (short port 0x8005). MainServiceHandler creates
 * it once and starts its detect task on detectExecutor; that task ages each cached sensor in
 * expiryCount and drops it from cacheMap after five runs. The cached records are what the host
 * reads as this device's extra data. No frame of the code is decoded into its table.
 */
public class TempSensorDevice extends BaseDevice {
    public ConcurrentHashMap<String, byte[]> cacheMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, AtomicInteger> expiryCount = new ConcurrentHashMap<>();
    public static volatile TempSensorDevice instance = null;
    public ScheduledExecutorService detectExecutor = null;

    public TempSensorDevice(Context context) {
        super(context);
    }

    @Override
    public byte[] getExtraData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] record : cacheMap.values()) {
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    @Override
    public void release() {
        super.release();
        if (detectExecutor != null) {
            detectExecutor.shutdown();
            detectExecutor = null;
        }
        instance = null;
    }

    @Override
    public Integer getFlag(int group) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public CommandEntry getResponse(int group, int id) {
        return null;
    }

    @Override
    public boolean checkState(int group) {
        return false;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public void onConnectChanged(int group, int value, boolean newConnected) {
    }

    @Override
    public byte[] parseResponse(DataFrame frame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public byte[] buildPacket(BasePort sourcePort, BasePort targetPort, DataFrame command, Frame context) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public List<Byte> buildCommand(int code) {
        return null;
    }

    @Override
    public void sendData(int arg1, int arg2, int arg3, byte[] packet) {
    }

    @Override
    public void fillGroup0(int group, HashMap<Integer, byte[]> target) {
    }

    @Override
    public void fillGroup1(int group, HashMap<Integer, byte[]> target) {
    }

    @Override
    public void fillGroup2(int group, HashMap<Integer, byte[]> target) {
    }

    @Override
    public void fillGroup3(int group, HashMap<Integer, byte[]> target) {
    }

    @Override
    public void cacheGroup4(int group) {
    }

    @Override
    public void handleOtherMessage(Message msg) {
    }
}
