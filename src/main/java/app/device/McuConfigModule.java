/*
 * Configures a controller through raw frames sent over channel 0x4700; each frame starts with
 * 0xF6, 1 and a command byte. beginConfig stores the device ids and queries the version.
 * startConfigTask and configureDevices test the ids for a 0x48 group and either send a rate
 * command or build a device list with collectDeviceConfig and send it with sendCanData. Most
 * senders post a delayed handler message as a retry timer, and handleOtherMessage counts attempts
 * per message code, resends, switches the CAN baud rate after repeated version failures, or logs.
 * deviceIds, the byte lists and the counters are shared across these calls.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import device.base.BaseDevice;
import device.base.BasePort;
import app.ixrotro.CanPort;
import device.codes.BaudRate;
import com.mibebex.mid.service.MainService;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.support.LogUtil;
import command.CommandEntry;
import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class McuConfigModule extends BaseDevice {
    public interface Callback { void onComplete(); }
    public static volatile McuConfigModule instance;
    public String tag;
    public Callback callback;
    /**
     * Attempt counters, one per retry message code: ackRetryCount for 1, queryRetryCount for 2,
     * listRetryCount for 3, sendRetryCount for 4, rateRetryCount for 5 and canRetryCount for 6.
     */
    public int ackRetryCount = 0;
    public int canRetryCount = 0;
    public int rateRetryCount = 0;
    public int queryRetryCount = 0;
    public int listRetryCount = 0;
    public int sendRetryCount = 0;
    /**
     * extraBytes is the payload of the 0xF2 frame resent under message 3, and commandBytes the
     * payload of the 0xF1 frame built by sendCanData; collectDeviceConfig rebuilds both, and
     * frames count them in 9-byte records.
     */
    public List<Byte> extraBytes = new ArrayList<>();
    public List<Byte> commandBytes = new ArrayList<>();
    /**
     * Set by beginConfig and configureDevices; startConfigTask reads it and needs it to be
     * non-null.
     */
    public int[] deviceIds = null;
    /**
     * Counts the times version queries ran out; the first time flips the baud rate, and from the
     * second time on a log entry is written instead.
     */
    public int baudSwitchCount = 0;

    public McuConfigModule(Context context) {
        super(context);
    }

    /**
     * Double-checked lazy creation; only the call that creates the instance uses its context.
     */
    public static McuConfigModule getInstance(Context context) {
        if (instance == null) {
            synchronized (McuConfigModule.class) {
                if (instance == null) {
                    instance = new McuConfigModule(context);
                }
            }
        }
        return instance;
    }

    /**
     * Command 6 with index 4 left at 0 and the rate at index 6; message 1 after 1000 ms is its
     * retry timer.
     */
    public final void sendRateCommand(byte rate) {
        byte[] data = new byte[]{(byte) 0xF6, 1, 6, 0, 0, 0, rate, 0, 0};
        appendChecksum(data);
        sendRaw(0x4700, 0, data, 20);
        handler.sendEmptyMessageDelayed(0x01, 1000);
    }

    /**
     * Command 0x10 with 1 or 0 at index 6; this method posts no retry timer.
     */
    public final void sendCanSwitch(boolean enabled) {
        byte[] data = new byte[]{(byte) 0xF6, 1, 0x10, 0, 0, 0, (byte) (enabled ? 0x01 : 0x00), 0, 0};
        appendChecksum(data);
        sendRaw(0x4700, 0, data, 20);
    }

    /**
     * Resets the query counter so the version query gets its full six attempts.
     */
    public void beginConfig(int[] data) {
        deviceIds = data;
        queryRetryCount = 0;
        queryMcuVersion();
    }

    /**
     * (short)(id >> 8) keeps bits 8 to 23 of each id; e.g. 0x4801 gives 0x48 and matches, while
     * 0x1234801 gives 0x2348 and does not. configureDevices runs only when some id matches;
     * otherwise nothing happens.
     */
    public final void startConfigTask(){
        boolean located = false;
        for (int index = 0; index < deviceIds.length; index++) {
            int meter = (short)(deviceIds[index] >> 8);
            if (meter == 0x48) {
                located = true;
                break;
            }
        }
        if (located){
            LogUtil.logInfo("MCU", "startConfigTask-EMP\u9879\u76ee\u8bbe\u7f6eMCU\u6ce2\u7279\u7387");
            configureDevices(deviceIds);
        }
    }

    /**
     * Command 3 with 0x1E at index 6; message 2 after only 100 ms is its retry timer.
     */
    public void queryMcuVersion() {
        Objects.toString(((CanPort) MainService.getInstance().getChannelPorts().get(0)).baudRate);
        byte[] data = new byte[]{(byte) 0xF6, 1, 3, 0, 0, 0, 0x1E, 0, 0};
        appendChecksum(data);
        sendRaw(0x4700, 0, data, 20);
        handler.sendEmptyMessageDelayed(0x02, 100);
    }

    /**
     * Like sendRateCommand but with index 4 set to 1; message 5 is its retry timer.
     */
    public final void sendBaudCommand(byte rate) {
        byte[] data = new byte[]{(byte) 0xF6, 1, 6, 0, 1, 0, rate, 0, 0};
        appendChecksum(data);
        sendRaw(0x4700, 0, data, 20);
        handler.sendEmptyMessageDelayed(0x05, 1000);
    }

    /**
     * Uses the same 0x48 test as startConfigTask: a match sends rate 4 with a fresh ack counter,
     * otherwise the device list is built and sent directly.
     */
    public void configureDevices(int[] data) {
        deviceIds = data;
        boolean hasEcu = false;
        for (int index = 0; index < deviceIds.length; index++) {
            int ecu = (short)(deviceIds[index] >> 8);
            if (ecu == 0x48) {
                hasEcu = true;
                break;
            }
        }
        if (hasEcu){
            ackRetryCount = 0;
            sendRateCommand((byte)4);
        }else {
            collectDeviceConfig(deviceIds);
        }
    }

    /**
     * The frame holds 4 header bytes, the commandBytes payload and 2 trailing bytes left zero
     * before appendChecksum. Index 3 holds the number of 9-byte records; e.g. 36 payload bytes
     * give a 42-byte frame with count 4. The (byte) cast keeps only the low 8 bits of the count.
     */
    public final void sendCanData() {
        byte[] data = new byte[commandBytes.size() + 6];
        data[0] = (byte) 0xF6;
        data[1] = 1;
        data[2] = (byte) 0xF1;
        data[3] = (byte) (commandBytes.size() / 9);
        for (int index = 0; index < commandBytes.size(); index++) {
            data[index + 4] = commandBytes.get(index);
        }
        appendChecksum(data);
        sendRaw(0x4700, 0, data, 20);
        handler.sendEmptyMessageDelayed(0x04, 1000);
    }

    /**
     * Rebuilds both lists from scratch: 18 fixed bytes (two records), 18 more when the short port
     * map has key -1, then, for each id with a port-map entry, its getByteList into commandBytes
     * and its getHeader into extraBytes. Ids without an entry add nothing. Ends by sending with a
     * fresh send counter.
     */
    public void collectDeviceConfig(int[] data) {
        commandBytes.clear();
        extraBytes.clear();
        List<Byte> temp = new ArrayList<>();
        byte[] bytes = new byte[]{
                (byte) 0x01, (byte) 0x18, (byte) 0xA0, (byte) 0xF6, (byte) 0xF7,
                (byte) 0x18, (byte) 0xA0, (byte) 0xF6, (byte) 0xF7,
                (byte) 0x01, (byte) 0x18, (byte) 0xA0, (byte) 0xF7, (byte) 0xF7,
                (byte) 0x18, (byte) 0xA0, (byte) 0xF7, (byte) 0xF7
        };
        for (byte b : bytes) {
            temp.add(b);
        }
        commandBytes.addAll(temp);

        if (MainService.getInstance().getShortPortMap().containsKey((short) -1)) {
            CommandPort battery = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
            // Inside this block the local array named extraBytes shadows the field, so its bytes
            // go into commandBytes and not into the field list.
            byte[] extraBytes = new byte[]{
                    (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x06, (byte) 0x1E, (byte) 0x00, (byte) 0x00, (byte) 0x06, (byte) 0x1F,
                    (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0x6D, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0x6F
            };
            List<Byte> batteryBytes = new ArrayList<>();
            for (byte b : extraBytes) {
                batteryBytes.add(b);
            }
            commandBytes.addAll(batteryBytes);
        }

        for (int index = 0; index < data.length; index++) {
            List<Byte> byteList = null;
            List<Byte> headerList = null;
            if(MainService.getInstance() != null){
                if(MainService.getInstance().getPortMap().get(data[index]) != null){
                    byteList = ((BaseDevice) MainService.getInstance().getPortMap().get(data[index])).getByteList();
                    headerList = ((BaseDevice) MainService.getInstance().getPortMap().get(data[index])).getHeader();
                }
            }
            if (byteList != null)
                commandBytes.addAll(byteList);
            if (headerList != null)
                extraBytes.addAll(headerList);
        }
        sendRetryCount = 0;
        sendCanData();
    }

    @Override
    public List<Byte> buildCommand(int pri) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame log) {
        return ByteUtils.shortToBytes((short)3);
    }

    /**
     * Each branch counts one attempt before deciding. Counting through, codes 1, 3, 4 and 5 resend
     * up to twice, while codes 2 and 6 resend up to five times. Unknown codes do nothing.
     */
    @Override
    public void handleOtherMessage(Message msg) {
        String error;
        if (msg.what == 1) {
            ackRetryCount++;
            if (ackRetryCount < 3) {
                sendRateCommand((byte)4);
            }
            return;
        }else if (msg.what == 0x02){
            // After five resends the counter resets so a later round of queries gets its attempts
            // again, and baudSwitchCount decides between flipping the CAN port between 115200 and
            // 750000 or logging.
            queryRetryCount++;
            if (queryRetryCount < 6){
                queryMcuVersion();
            }else {
                queryRetryCount = 0;
                baudSwitchCount++;
                if (baudSwitchCount >= 2){//尝试2次未收到MCU返回
                    error = "\u5c1d\u8bd52\u6b21\u5207\u6362\u6ce2\u7279\u7387\u540e\u83b7\u53d6MCU\u7248\u672c\u53f7\u5931\u8d25";
                    LogUtil.logInfo("MCU", error);
                }else {
                    CanPort port = (CanPort) MainService.getInstance().getChannelPorts().get(0);
                    BaudRate rate = port.baudRate == BaudRate.R_115200 ? BaudRate.R_750000 : BaudRate.R_115200;//切换波特率为115200或750K
                    port.baudRate = rate;//切换波特率为115200或750K
                    port.onBaudRateChange(rate);
                }
            }
            return;
        }else if(msg.what == 0x03){
            // Rebuilds the 0xF2 frame from extraBytes with the same layout as sendCanData and
            // reposts message 3 itself, renewing its own timer.
            listRetryCount++;
            if (listRetryCount < 3){
                byte[] data = new byte[extraBytes.size() + 6];
                data[0] = (byte) 0xF6;
                data[1] = 1;
                data[2] = (byte) 0xF2;
                data[3] = (byte) (extraBytes.size() / 9);
                for (int index = 0; index < extraBytes.size(); index++) {
                    data[index + 4] = extraBytes.get(index);
                }
                appendChecksum(data);
                sendRaw(0x4700, 0, data, 20);
                handler.sendEmptyMessageDelayed(0x03, 1000);
            }
            return;
        }else if(msg.what == 0x04){
            // sendCanData reposts message 4, so each resend renews the timer.
            sendRetryCount++;
            if (sendRetryCount < 3){
                sendCanData();
            }
            return;
        }else if (msg.what == 0x05){
            rateRetryCount++;
            if (rateRetryCount < 3){
                sendBaudCommand((byte) 7);
            }
            return;
        }else if (msg.what == 0x06){
            canRetryCount++;
            if (canRetryCount < 6){
                sendCanSwitch(true);
            }else {
                error = "CAN\u5468\u671f\u6570\u636e\u53d1\u9001\u5f00\u5173\u8bbe\u7f6e\u65e0\u54cd\u5e94";
                LogUtil.logInfo("MCU", error);
            }
            return;
        }
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort chPort, DataFrame program, Frame frame) {
        return ByteUtils.shortToBytes((short)3);
    }

    @Override
    public void fillGroup0(int sub, HashMap<Integer, byte[]> dataUpdates) {

    }

    /**
     * Clearing instance after the base release makes the next getInstance build a fresh module
     * with reset counters and lists.
     */
    @Override
    public void release() {
        super.release();
        instance = null;
    }

    @Override
    public boolean checkState(int sub) {
        return false;
    }

    @Override
    public void cacheGroup4(int sub) {

    }

    @Override
    public CommandEntry getResponse(int sub, int type) {
        return null;
    }

    @Override
    public void onConnectChanged(int sub, int type, boolean enabled) {

    }

    @Override
    public void fillGroup1(int sub, HashMap<Integer, byte[]> vMap) {

    }

    @Override
    public void fillGroup2(int sub, HashMap<Integer, byte[]> dataUpdates) {
        
    }

    @Override
    public void fillGroup3(int sub, HashMap<Integer, byte[]> dataUpdates) {
        
    }

    @Override
    public Integer getFlag(int sub) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public void sendData(int pri, int sub, int internalAddr, byte[] data) {
    }
}
