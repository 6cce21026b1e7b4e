/*
 * Runs a serial command loop for a set of target device ids. openSerial opens the port, builds
 * per-device command caches and maps from address byte to device, then starts a read thread, a
 * write thread and two periodic threads. The periodic threads put cached polling commands into
 * sendQueue every cycleMs and follow-up commands every 30 seconds. WriteThread sends them one at a
 * time and waits on readyLatch. ReadThread gathers bytes until a read gives none, checks the
 * checksum and hands valid frames to dispatchFrame. retryCounters is shared: polling writes raise
 * it, replies clear it, and runCircleTask marks a device disconnected once it passes 5.
 */
package port;

import app.ixrotro.Rs4851Port;
import command.CommandEntry;
import command.ItemRegistry;
import device.codes.BaudRate;
import device.base.BaseDevice;
import device.base.BasePort;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.device.TerminalStatus;
import model.DeviceNode;
import parser.ResponseParser;
import app.support.LogUtil;
import app.util.ByteUtils;
import app.util.Checksum;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.mibebex.mid.service.MainService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Base485Port extends BasePort {

    public ReadThread readThread;
    public WriteThread writeThread;


    /**
     * Bytes of the frame ReadThread is assembling; it is cleared after each silent read and on any
     * exception, so one frame is whatever arrives between two empty reads.
     */
    public List<Byte> recvBuffer = new ArrayList<>();
    /**
     * Polling command per target id, built by refreshCmdState and swapped by onTaskDone;
     * runCircleTask resends the same object every cycle.
     */
    public HashMap<Integer, CommandEntry> cmdCache = new HashMap<>();
    /**
     * firstCmds holds each device's getPendingCommand result and secondCmds its getCommand result;
     * runScheduledTask sends the secondCmds entry first and the firstCmds entry 100 ms later.
     */
    public HashMap<Integer, CommandEntry> firstCmds = new HashMap<>();
    public HashMap<Integer, CommandEntry> secondCmds = new HashMap<>();
    /**
     * Per-target count of polling writes since the last reply; WriteThread increments it only for
     * commands with countRetry set, and replies, reconnect reports and onProgress set it back to
     * 0.
     */
    public HashMap<Integer, AtomicInteger> retryCounters = new HashMap<>();
    /**
     * Target id to device object; openSerial replaces it with MainService's map before anything
     * looks devices up.
     */
    public HashMap<Integer, BaseDevice> portMap = new HashMap<>();
    /**
     * Polling period in ms: the sum of the cached commands' timeouts, rounded up to a whole second
     * by refreshCmdState.
     */
    public int cycleMs;
    /**
     * The periodic threads wait on these with a timeout, so each loop pauses for cycleMs or 30 s;
     * a count-down ends the wait early, and once a latch reaches zero every later await returns at
     * once.
     */
    public CountDownLatch circleLatch = new CountDownLatch(1);
    public CountDownLatch scheduleLatch = new CountDownLatch(1);
    /**
     * circleTask holds a ScheduleTaskThread and scheduleThread a CircleTaskThread;
     * startCircleTasks creates each at most once.
     */
    public ScheduleTaskThread circleTask;
    public CircleTaskThread scheduleThread = null;


    /**
     * Filled by buildAddressMap from each device's buildCommand list; dispatchFrame looks up a
     * frame's address byte here to find both the device and its target id.
     */
    public HashMap<Byte, BaseDevice> byteToPort = new HashMap<>();
    public HashMap<Byte, Integer> byteToAddr = new HashMap<>();

    public Base485Port(Context context) {
        super(context);
    }

    /**
     * Needs init to have run first, because it posts the message through handler; resetting
     * sequence to 0 gives the handler three fresh openSerial attempts, one second apart.
     */
    public void initPort(BaudRate baudRate, int[] arrIds) {
        this.baudRate = baudRate;
        targetIds = arrIds;
        running = false;
        sequence = 0;
        handler.sendEmptyMessage(0xFFFF00);
        LogUtil.logInfo("Base485Port", "initPort-bandrate:" + baudRate);
    }



    /**
     * Frames are split by silence: bytes pile up while reads return data, and the first read that
     * returns zero or less closes the frame.
     */
    public class ReadThread extends Thread {
        public byte[] buffer = new byte[1024];
        @Override
        public void run() {
            super.run();

            // The loop only ends when serialPort is null; every other outcome, including
            // exceptions, goes round again.
            while (true) {
                if (serialPort == null) {
                    return;
                }
                try {
                    // Only a positive count adds bytes; at most 1024 are taken per read and
                    // appended in order.
                    int size = serialPort.a(buffer, buffer.length);
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            recvBuffer.add(buffer[i]);
                        }
                    } else {
                        // Fragments of fewer than 5 bytes are dropped without a checksum check.
                        if (recvBuffer.size() >= 5) {
                            byte[] bReceive = new byte[recvBuffer.size()];
                            for (int i = 0; i < recvBuffer.size(); i++) {
                                bReceive[i] = recvBuffer.get(i);
                            }
                            if(fireManager.isTransferring()){
                                LogUtil.logInfo("Base485Port", "ReadThread-receive:" + ByteUtils.bytesToHex(bReceive));
                            }
                            // The last two bytes are compared with a checksum over everything
                            // before them; for an 8-byte frame Checksum.compute covers bytes 0 to
                            // 5.
                            short bCmdType = readCrc(bReceive);
                            short crc = Checksum.compute(bReceive, bReceive.length - 2);
                            if (bCmdType == crc) {
                                dispatchFrame(bReceive);
                                // Releases WriteThread's wait, so the next command goes out as
                                // soon as a valid reply is handled instead of after the full
                                // timeout.
                                readyLatch.countDown();
                            }
                        }
                        recvBuffer.clear();
                    }
                    // Polls every 1 ms during a firmware transfer and every 10 ms otherwise; this
                    // pause also sets how short a gap is enough to end a frame.
                    if(fireManager.isTransferring()){
                        sleep(1);
                    }else{
                        sleep(10);
                    }
                } catch (InterruptedException e) {
                    recvBuffer.clear();
                    LogUtil.logError("Base485Port", "CmdPoolThread-InterruptedException:" + e.getMessage());
                } catch (Exception e) {
                    recvBuffer.clear();
                    ErrorLogger.logError(e, new StringBuilder().append("CmdPoolThread-Exception:"), "Base485Port");
                }
            }
        }
    }

    /**
     * Polls all targets, then waits up to cycleMs; exceptions are logged and the loop continues.
     */
    public class CircleTaskThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    runCircleTask();
                    circleLatch.await(cycleMs, TimeUnit.MILLISECONDS);
                } catch (NullPointerException e) {
                    LogUtil.logError("Base485Port", "ScheduleTaskThread-NullPointerException:" + e.getMessage());
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("ScheduleTaskThread-Exception:"), "Base485Port");
                }
            }
        }
    }

    /**
     * Sends the scheduled follow-up commands, then waits up to 30 s before the next round.
     */
    public class ScheduleTaskThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    runScheduledTask();
                    scheduleLatch.await(30000, TimeUnit.MILLISECONDS);
                } catch (NullPointerException e) {
                    LogUtil.logError("Base485Port", "ScheduleTaskThread-NullPointerException:" + e.getMessage());
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("ScheduleTaskThread-Exception:"), "Base485Port");
                }
            }
        }
    }
    /**
     * Sends one command at a time and waits for its reply or timeout before the next. Commands are
     * only taken while running is true.
     */
    public class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                if (serialPort == null) {
                    return;
                }
                try {
                    if(running) {
                        // Blocks until a periodic task or another caller queues a command.
                        CommandEntry cmd = sendQueue.take();
                        int delayMs = cmd.timeout;
                        byte[] writeBuffer = cmd.data;
                        // Each command gets a fresh latch, made before the write so a quick reply
                        // is not missed. ReadThread counts it down on a valid frame; otherwise the
                        // wait ends after delayMs.
                        readyLatch = new CountDownLatch(1);
                        serialPort.b(writeBuffer, writeBuffer.length);
                        BaseDevice device = cmd.device;
                        if(device!= null){
                            // The device's session is updated with the command's sessionId and
                            // sessionData right after the bytes go out.
                            device.updateSession(cmd.sessionId, cmd.sessionData);
                        }
                        // Only runCircleTask sets countRetry, so only polling writes count toward
                        // the disconnect threshold in runCircleTask.
                        if(cmd.countRetry){
                            AtomicInteger count = retryCounters.get(cmd.deviceId);
                            if(count != null) count.incrementAndGet();
                        }
                        if(fireManager.isTransferring()){
                            LogUtil.logInfo("Base485Port", "CmdPoolWriteThread-sendCmdStr:" + ByteUtils.bytesToHex(writeBuffer));
                        }
                        // Returns early when ReadThread counts down after a valid frame, otherwise
                        // after cmd.timeout ms; the next command follows in either case.
                        readyLatch.await(delayMs, TimeUnit.MILLISECONDS);
                    }
                } catch (NullPointerException e) {
                    LogUtil.logError("Base485Port", "CmdPoolWriteThread-NullPointerException:" + e.getMessage());
                } catch (InterruptedException e) {
                    LogUtil.logError("Base485Port", "CmdPoolWriteThread-InterruptedException:" + e.getMessage());
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("CmdPoolWriteThread-Exception:"), "Base485Port");
                }
            }
        }
    }


   


    /**
     * 分发接收到的数据帧
     */
    public final void dispatchFrame(byte[] bt) {
        // While a firmware transfer runs, every valid frame goes to analyseFirmwareReply and
        // normal routing is skipped.
        if(fireManager.isTransferring()){
            analyseFirmwareReply(bt);
            return;
        }
        boolean handled = false;
        // The device list starts at byte 4. Each parsed node is stored in ItemRegistry, its retry
        // counter is cleared and its device is marked connected.
        if(bt[1] == (byte)0xFF && bt[2] == (byte)0x80 && bt[3] == 0x03){
            //存在设备重连
            byte[] raw = Arrays.copyOfRange(bt, 4, bt.length);
            List<DeviceNode> deviceObject = ResponseParser.parseDevices(raw);
            if(!deviceObject.isEmpty()){
                for(DeviceNode op : deviceObject){
                    int deviceId = ByteUtils.bytesToInt(op.getAddress());
                    // For address 0x5100 the group for its high byte (0x5100 >> 8 = 0x51) is
                    // cleared before the node is stored again.
                    if(deviceId == 0x5100){
                        ItemRegistry.getInstance().clearGroup((short)(deviceId >> 8));
                    }
                    ItemRegistry.getInstance().nodeMap.put(deviceId, op);
                    if(retryCounters.get(deviceId) != null) retryCounters.get(deviceId).set(0);
                    BaseDevice port = portMap.get(deviceId);
                    if(port != null){
                        // The connect-state type is 1 when this port is an Rs4851Port and 3
                        // otherwise; the same choice is made wherever the type is passed.
                        port.updateConnectState(this instanceof Rs4851Port ? 1 : 3, deviceId, true);
                        if(port instanceof TerminalStatus){
                            // Version text is split on spaces, then the second token on dots. For
                            // example, "A 1.8.2" gives minor 8 and a getResponse query to 0x4D00.
                            // "A 1.5.0" builds the 8-byte request with 0x09 in byte 5, and "A
                            // 1.3.0" uses 0x06.
                            String[] data = new String(op.getVersionBytes()).split(" ");
                            if(data.length > 1) {
                                String[] sVers = data[1].split("\\.");
                                if (sVers.length > 2) {
                                    int minorVersion;
                                    try {
                                        minorVersion = Integer.parseInt(sVers[1]);
                                        // 校验修订号为数字
                                        Integer.parseInt(sVers[2]);
                                    } catch (NumberFormatException e) {
                                        // A non-numeric minor or revision number skips only the
                                        // version request; the node is already registered and
                                        // marked connected.
                                        continue;
                                    }
                                    if (minorVersion >= 7 ) {
                                        TerminalStatus termPort = (TerminalStatus) port;
                                        CommandEntry cmdRequest = termPort.getResponse(0x4D00, 0x4D00);
                                        termPort.sendTo(0x4D00, cmdRequest);
                                    } else {
                                        TerminalStatus termPort = (TerminalStatus) port;
                                        CommandEntry request;
                                        // The two branches differ only in byte 5; appendChecksum
                                        // runs on the whole 8-byte array before it is wrapped in a
                                        // CommandEntry.
                                        byte[] temp = new byte[8];
                                        if (minorVersion > 3) {
                                            temp[0] = -16;
                                            temp[1] = 0x03;
                                            temp[2] = 0x01;
                                            temp[3] = 0;
                                            temp[4] = 0;
                                            temp[5] = 0x09;
                                            temp[6] = 0;
                                            temp[7] = 0;
                                            termPort.appendChecksum(temp);
                                            request = new CommandEntry();
                                            request.data = temp;
                                        }else{
                                            temp[0] = -16;
                                            temp[1] = 0x03;
                                            temp[2] = 0x01;
                                            temp[3] = 0;
                                            temp[4] = 0;
                                            temp[5] = 0x06;
                                            temp[6] = 0;
                                            temp[7] = 0;
                                            termPort.appendChecksum(temp);
                                            request = new CommandEntry();
                                            request.data = temp;
                                        }
                                        termPort.sendTo(0x4D00, request);
                                    }
                                }
                            }
                        }else{
                            // The session id comes from the id-count map for Rs4851Port and the
                            // time map otherwise; with no session id, nothing is sent.
                            MainService service = MainService.getInstance();
                            Integer sessionId = this instanceof Rs4851Port ? service.getDeviceIdCountMap().get(deviceId) : service.getDeviceTimeMap().get(deviceId);
                            if (sessionId != null) {
                                port.sendTo(deviceId, port.getResponse(deviceId, sessionId));
                            }
                        }
                    }
                }
                // Only a non-empty device list counts as handled; an empty one falls through to
                // the address routing below.
                handled = true;
            }
        }
        if(handled) return;
        // Without a leading 0x7E, byte 0 is the address and byte 1 picks the path; with it, byte 1
        // is the address and byte 3 picks the path. Values up to 0x80 go to sendData, higher ones
        // to the ack handlers.
        if(bt[0] != (byte)0x7E){
            BaseDevice portCore = byteToPort.get(bt[0]);
            // Frames whose address byte has no device are dropped, and no counter is reset.
            if(portCore == null) return;
            if ((0xFF & bt[1]) <= 0x80) {
                // Falls back to id 0 when the address byte has no target id.
                int deviceId = byteToAddr.get(bt[0]) != null ? byteToAddr.get(bt[0]) : 0;
                portCore.sendData(this instanceof Rs4851Port ? 2 : 3, deviceId, 0, bt);
            } else {
                portCore.onDirectAck(bt);
            }
            // Any routed reply clears the retry counter of the target that owns the address byte.
            if(byteToAddr.containsKey(bt[0]) && retryCounters.get(byteToAddr.get(bt[0])) != null){
                retryCounters.get(byteToAddr.get(bt[0])).set(0);
            }
        }else{
            BaseDevice portCore = byteToPort.get(bt[1]);
            if(portCore == null) return;
            if ((0xFF & bt[3]) <= 0x80) {
                int deviceId = byteToAddr.get(bt[1]) != null ? byteToAddr.get(bt[1]) : 0;
                portCore.sendData(this instanceof Rs4851Port ? 2 : 3, deviceId, 0, bt);
            } else {
                portCore.onSegmentedAck(bt);
            }
            if(byteToAddr.containsKey(bt[1]) && retryCounters.get(byteToAddr.get(bt[1])) != null){
                retryCounters.get(byteToAddr.get(bt[1])).set(0);
            }
        }
    }

    public final void openSerial() {
        // The port is opened once and reused on later calls. If the device file is missing, it
        // returns with running still false, so the next handler message retries.
        try {
            if (serialPort == null) {
                File device = new File(getDevicePath());
                if(!device.exists()){
                    LogUtil.logError("Base485Port", "OpenSerial-文件不存在");
                    return;
                }
                serialPort = new SerialPort(device, baudRate.getValue(),0,0);
            }
            // Set before the threads start so WriteThread begins taking commands at once.
            running = true;
            // Must come before refreshCmdState and buildAddressMap, which both look devices up in
            // portMap.
            if(MainService.getInstance() != null) portMap = MainService.getInstance().getPortMap();
            refreshCmdState();
            buildAddressMap();
            // Existing live threads are kept; a terminated one is replaced, and the replacement
            // keeps the default thread name.
            if (readThread == null) {
                readThread = new ReadThread();
                readThread.setName(getClass().getSimpleName() + "Read");
                readThread.start();
            } else if (readThread.getState() == Thread.State.TERMINATED) {
                readThread = new ReadThread();
                readThread.start();
            }
            if (writeThread == null) {
                writeThread = new WriteThread();
                writeThread.setName(getClass().getSimpleName() + "Write");
                writeThread.start();
            } else if (writeThread.getState() == Thread.State.TERMINATED) {
                writeThread = new WriteThread();
                writeThread.start();
            }
            LogUtil.logInfo("Base485Port", "OpenSerial-Open Success");
            startCircleTasks();
            resetPorts();
        } catch (SecurityException e) {
            running = false;
            LogUtil.logError("Base485Port", "OpenSerial-SecurityException:" + e.getMessage());
        } catch (IOException e) {
            running = false;
            ErrorLogger.logError(e, MessageBuilder.create("OpenSerial-IOException:"), "Base485Port");
        } catch (Exception e) {
            running = false;
            ErrorLogger.logError(e, MessageBuilder.create("OpenSerial-Exception:"), "Base485Port");
        }

    }
    public abstract String getDevicePath();
    public void refreshCmdState() {
        // For each target that has both a device and a session id, the three commands are fetched.
        // Only a non-null getResponse result adds to cycleMs, cmdCache and retryCounters.
        cmdCache.clear();
        retryCounters.clear();
        cycleMs = 0;
        if(targetIds == null){
            return;
        }
        for(int i = 0; i< targetIds.length; i++){
            BaseDevice portCore = portMap.get(targetIds[i]);
            if(portCore == null) continue;
            Integer sesssionId;
            // Rs4851Port reads session ids from the id-count map, other subclasses from the time
            // map.
            if(this instanceof  Rs4851Port){
                sesssionId = MainService.getInstance().getDeviceIdCountMap().get(targetIds[i]);
            }else{
                sesssionId = MainService.getInstance().getDeviceTimeMap().get(targetIds[i]);
            }
            if(sesssionId == null) continue;
            CommandEntry cmdSecond = portCore.getPendingCommand(sesssionId);//   获取第二次发送命令
            CommandEntry cmdThird = portCore.getCommand(sesssionId);
            CommandEntry cmdFirst = portCore.getResponse(targetIds[i], sesssionId);
            if(cmdSecond != null) firstCmds.put(targetIds[i], cmdSecond);
            if(cmdThird != null) secondCmds.put(targetIds[i], cmdThird);
            if(cmdFirst == null) continue;
            cycleMs += cmdFirst.timeout;
            cmdCache.put(targetIds[i], cmdFirst);
            retryCounters.put(targetIds[i], new AtomicInteger(0));
        }
        // Rounds up to whole seconds: timeouts 300 and 500 give 800, which becomes 1000; 1500
        // becomes 2000; 1000 stays. With no cached commands cycleMs stays 0.
        if(cycleMs % 1000 != 0)
        {
            cycleMs = (cycleMs / 1000 + 1) * 1000;
        }
    }

    public final void buildAddressMap() {
        // Maps are rebuilt from scratch; a byte listed by several devices ends up mapped to the
        // last one in targetIds order.
        byteToPort.clear();
        byteToAddr.clear();
        if(targetIds != null){
            for(int i = 0; i< targetIds.length; i++){
                BaseDevice portCore = portMap.get(targetIds[i]);
                if(portCore == null) continue;
                List<Byte> idList = portCore.buildCommand(targetIds[i]);
                if(idList != null){
                    for(int j = 0; j< idList.size(); j++){
                        byteToPort.put(idList.get(j), portCore);
                        byteToAddr.put(idList.get(j), targetIds[i]);
                    }
                }
            }
        }
    }

    public final void runCircleTask(){
        // A device is polled while its counter is below 5 or while it reports connected. Otherwise
        // the counter is raised without sending. Above 5 it is marked disconnected, and the
        // counter resets once (cycleMs/1000 * count) % 30 is 0, e.g. at count 30 for a 1000 ms
        // cycle or 15 for 2000 ms, so polling resumes.
        if(targetIds == null){
            return;
        }
        for(int i = 0; i< targetIds.length; i++){
            CommandEntry cmd = cmdCache.get(targetIds[i]);
            BaseDevice deviceCore = portMap.get(targetIds[i]);
            if(cmd != null && deviceCore != null){
                // Marks the shared cached command so WriteThread counts its write against this
                // device.
                cmd.countRetry = true;
                cmd.deviceId = targetIds[i];
                    if(retryCounters.get(targetIds[i]) != null) {
                        int count = retryCounters.get(targetIds[i]).get();
                        if (count < 5||deviceCore.isConnected(targetIds[i])) {
                            enqueueTask(1, cmd);
                        } else {
                            retryCounters.get(targetIds[i]).incrementAndGet();
                        }
                        if (count > 5) {
                            if (portMap.get(targetIds[i]) != null) {
                                deviceCore.updateConnectState(this instanceof Rs4851Port ? 1 : 3, targetIds[i], false);
                            }
                            if (((cycleMs/1000 * count) % 30) == 0) {
                                retryCounters.get(targetIds[i]).set(0);
                            }
                        }
                    }
            }
            // onSync runs for every target with a device and session id, whether or not a command
            // was queued.
            if(portMap.get(targetIds[i]) != null){
                Integer sesssionId;
                if(this instanceof  Rs4851Port){
                    sesssionId = MainService.getInstance().getDeviceIdCountMap().get(targetIds[i]);
                }else{
                    sesssionId = MainService.getInstance().getDeviceTimeMap().get(targetIds[i]);
                }
                if(sesssionId != null) portMap.get(targetIds[i]).onSync(targetIds[i], sesssionId);
            }
        }
    }

    public final void runScheduledTask() {
        // When both commands exist, secondCmd is queued now and firstCmd 100 ms later through
        // handler; otherwise firstCmd alone is queued right away.
        if(targetIds == null){
            return;
        }
        for(int i = 0; i< targetIds.length; i++){
            final CommandEntry firstCmd = firstCmds.get(targetIds[i]);
            final CommandEntry secondCmd = secondCmds.get(targetIds[i]);
            final BaseDevice deviceCore = portMap.get(targetIds[i]);
            if(deviceCore != null){
                if(secondCmd != null) {
                    enqueueTask(1, secondCmd);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (firstCmd != null) {
                                enqueueTask(1, firstCmd);
                            }
                        }
                    }, 100);
                }else if (firstCmd != null) {
                    enqueueTask(1, firstCmd);
                }
            }
        }
    }


    public final void startCircleTasks() {
        // Nothing starts for a null or empty target list. A thread that fails to start leaves its
        // field null, so a later call tries again.
        if(targetIds == null) {
            return;
        }
        if (targetIds.length > 0) {
            if(scheduleThread == null){
                try {
                    scheduleThread = new CircleTaskThread();
                    scheduleThread.start();
                }catch (Exception e){
                    scheduleThread = null;
                    ErrorLogger.logError(e, MessageBuilder.create("startCircleTask-Exception;"), "Base485Port");
                }
            }
            if(circleTask == null){
                try {
                    circleTask = new ScheduleTaskThread();
                    circleTask.start();
                }catch (Exception e){
                    circleTask = null;
                    ErrorLogger.logError(e, MessageBuilder.create("startCircleTask-Exception;"), "Base485Port");
                }
            }
        }
    }
    public final void resetPorts() {
        // Runs only when MainService exists; every target with a device gets onConnected.
        if (MainService.getInstance() != null && targetIds != null) {
            for (int i = 0; i < targetIds.length; i++) {
                BaseDevice deviceCore = portMap.get(targetIds[i]);
                if (deviceCore != null) {
                    deviceCore.onConnected();
                }
            }
        }
    }
    @Override
    public void onProgress(int id) {
        // Progress reported for a device counts as a reply and clears its retry counter.
        if (retryCounters.get(id) != null) retryCounters.get(id).set(0);
    }

    @Override
    public void onBaudRateChange(BaudRate baudRate) {
        // The new port is opened before the old one is closed, so an IOException leaves the old
        // port in use. Both threads read the serialPort field on every loop and pick up the new
        // port.
        try {
            LogUtil.logInfo("Base485Port", "切换485波特率：" + baudRate);
            File device = new File(getDevicePath());
            if(!device.exists()){
                LogUtil.logError("Base485Port", "OpenSerial-文件不存在");
                return;
            }
            SerialPort oldPort = serialPort;
            serialPort = new SerialPort(device, baudRate.getValue(),0,0);
            if (oldPort != null) {
                oldPort.close();
            }
        }catch (IOException e) {
            ErrorLogger.logError(e, MessageBuilder.create("切换485波特率-IOException:"), "Base485Port");
        }
    }


    @Override
    public void init() {

        // Each 0xFFFF00 message while not running raises sequence. Calls 1 to 3 run openSerial and
        // reschedule one second later; the fourth only raises the count and stops. Once running is
        // true, a message does nothing and is not rescheduled.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0xFFFF00) {
                        if (!running) {
                            sequence++;
                            if (sequence <= 3){
                                openSerial();
                                sendEmptyMessageDelayed(0xFFFF00, 1000);
                            }
                        }
                    }
                }catch (Exception e){
                    ErrorLogger.logError(e, MessageBuilder.create("mHandler-handleMessage:"), "Base485Port");
                }
            }
        };
    }

    @Override
    public void onTaskDone(int deviceId, CommandEntry cmd) {
        // The cached polling command is swapped by reference, so the next runCircleTask cycle
        // sends cmd.
        if(cmdCache != null && cmdCache.get(deviceId) != cmd){
            cmdCache.put(deviceId, cmd);
        }
    }

    //释放相关资源
    @Override
    public void open(){
        // Pending handler messages are dropped first so no retry reopens the port mid-reset. A
        // null targetIds makes the periodic tasks and refreshCmdState return without work.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        cmdCache.clear();
        retryCounters.clear();
        portMap.clear();
        sendQueue.clear();
        recvBuffer.clear();
        targetIds = null;
        fireManager.reset();
    }
}
