/*
 * Handles configuration and control frames for a singleton command device. It answers most of them
 * from MainService calls or from values kept in dataTable under id 16776960, and relays the rest
 * to a peer channel. buildPacket resolves each frame's group through the versionTable that
 * cacheGroup4 fills, and passes ids 512 to 538 to handleCommand. A request that needs a peer
 * answer registers a ControlTask and goes out through sendCommand; it completes when sendData
 * reassembles the peer's header and chunk frames into one of four buffers. onPacketReceived and
 * onEvent serve read queries, and syncTime reconciles clock values from white-listed ids.
 */
package app.device;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.ixrotro.BleMasterPort;
import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.firmware.MediaManager;
import command.CommandEntry;
import app.task.ControlTask;
import app.model.ItemInfo;
import app.packet.DataPacket;
import app.protocol.DataFrame;
import app.protocol.PositionRange;
import app.protocol2.Frame;
import app.support.FileUtil;
import app.support.GlobalState;
import app.support.LogUtil;
import app.util.ByteUtils;
import com.mibebex.mid.expand.largepack.LargePackManager;
import com.mibebex.mid.expand.largepack.LargePackUpgradeTask;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;
import device.base.ReplyCallbackImpl;
import device.codes.DeviceTables;
import port.Base485Port;
import port.BaseBleSlavePort;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CommandPort extends BaseDevice {
    /**
     * Reassembly target for a cmd 133 reply in sendData. It is sized from the length in the type
     * 16 header frame, filled by type 17 chunk frames, and handed to sendTaskResult under result
     * id 513 once the last chunk lands. A zero length gives an empty array that is reported at
     * once.
     */
    public byte[] configBuffer = null;
    /**
     * Reassembly target for a cmd 135 reply, built the same way as configBuffer. When it
     * completes, pendingSubCmd decides whether it is reported under 519 or 520; any other
     * pendingSubCmd value drops the result.
     */
    public byte[] scriptBuffer = null;
    /**
     * Command whose multi-frame reply sendData is currently collecting. Chunk frames of type 17
     * and 19 pick their buffer only from this value, so a newer header frame redirects every later
     * chunk.
     */
    public int currentCmd;
    /**
     * Written by onPacketReceived for sub-commands 519 and 520 before the request goes out, and
     * read back by sendData to choose the result id for scriptBuffer. It must be set before the
     * peer answers.
     */
    public short pendingSubCmd;
    /**
     * Collects a cmd 131 reply announced by a type 16 header. A completed buffer of exactly 7
     * bytes is also stored under data id 285, whose slot fillGroup0 sizes at 7 bytes.
     */
    public byte[] downloadBuffer;
    /**
     * Collects a cmd 131 transfer announced by a type 18 header and filled by type 19 chunks.
     * onPacketReceived serves it for sub-command 516. A zero-length header sets it back to null.
     */
    public byte[] uploadBuffer;
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built object;
     * release sets it back to null.
     */
    public static volatile CommandPort instance;
    /**
     * Last time value, in seconds, received from id 20992 and id 22016 respectively. A value of -1
     * means none is known, and syncTime compares against a peer only while its value is 0 or more.
     */
    public int peerTimeA = -1;
    public int peerTimeB = -1;
    /**
     * Set once SystemClock accepts a time from syncTime. After that, syncTime keeps storing and
     * comparing values but no longer moves the clock. buildPacket case 2 sets the clock without
     * checking or changing this flag.
     */
    public boolean timeSynced = false;
    /**
     * Last 4-byte value received under id 16776960 through syncTime, compared in seconds against
     * peerTimeA and peerTimeB.
     */
    public int deviceTime;
    /**
     * Reported by onPacketReceived 521 as a count byte followed by the bytes themselves.
     */
    public List<Byte> pendingBytes = new ArrayList<>();

    /**
     * isReady is set at construction, so the device counts as ready without waiting for any peer.
     */
    public CommandPort(Context context) {
        super(context);
        isReady = true;
    }

    /**
     * Double-checked lazy singleton: only the first call's context is used, and later calls ignore
     * their argument until release clears the instance.
     */
    public static CommandPort getInstance(Context context) {
        if (instance == null){
            synchronized (CommandPort.class){
                if (instance == null){
                    instance = new CommandPort(context);
                }
            }
        }
        return instance;
    }

    /**
     * 将毫秒超时时长转换为 timeout 代码
     * 非标准值返回默认代码 2
     */
    public final byte toTimeoutCode(long timeout) {
        // Exact-match inverse of the table in buildPacket case 53, so the code is the position in
        // that table, with 3 minutes placed last as code 9. For example, 60000 gives 3 and 180000
        // gives 9, while an unlisted 45000 falls through to the same code as 30000.
        if (timeout == 10000) return 0;          // 10秒
        if (timeout == 15000) return 1;          // 15秒
        if (timeout == 30000) return 2;          // 30秒
        if (timeout == 60000) return 3;          // 1分钟 = 60,000ms
        if (timeout == 120000) return 4;         // 2分钟
        if (timeout == 300000) return 5;         // 5分钟
        if (timeout == 600000) return 6;         // 10分钟
        if (timeout == 1800000) return 7;        // 30分钟
        if (timeout == 3600000) return 8;        // 1小时
        if (timeout == 180000) return 9;         // 3分钟
        if (timeout == Integer.MAX_VALUE) return (byte) 0xFF;  // 永不休眠

        // 默认 fallback：30秒
        return 2;
    }

    /**
     * Reads the first stored byte of data id 35 as unsigned, so a stored 0xB4 gives 180.
     * fillGroup2 seeds that slot with 30, and the local default covers the case where getData
     * returns null.
     */
    public int getHeartTimeout() {
        int HeartTimeout = 30;
        byte[] data = getData(16776960, 35);
        if(data != null){
            HeartTimeout = data[0] & 0xFF;
        }
        return HeartTimeout;
    }

    /**
     * The source is chosen by the white list. If it is empty, or its first id is not 19968, the
     * result is the 4-byte value stored under data id 2, or 0 when that value is missing or not 4
     * bytes. Otherwise the local clock is used, shifted by the zone's raw offset, which ignores
     * daylight saving. For example, at UTC+8 it adds 28,800,000 ms before dividing to seconds.
     */
    public int getCurrentTime(){
        MainService service = MainService.getInstance();
        if(service.getWhiteListIds().isEmpty() || service.getWhiteListIds().get(0) != 19968){
            //优先使用系统保存的周期性对时时间戳
            byte[] value = getData(16776960, 2);
            if(value != null && value.length == 4){
                // 转换为4字节整型
                return ByteUtils.bytesToInt(value);
            }else {
                return 0;
            }
        }else{//使用本机系统时间
            long currentTimeSec = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
            return (int) currentTimeSec;
        }
    }

    /**
     * Only the two peer ids are handled, and others are ignored. After a reset, syncTime skips
     * comparisons with that peer until a fresh value arrives.
     */
    public void clearTimeStamp(int id){
        if(id == 20992){
            peerTimeA = -1;
        }else if(id == 22016){
            peerTimeB = -1;
        }
    }

    /**
     * Frame layout: 18, 0, type, length high byte, length low byte, then the data. For example, 3
     * data bytes with type 4 give an 8-byte frame starting 18, 0, 4, 0, 3. It is sent through
     * legacyCodeMap with the fixed arguments 0 and 20.
     */
    public final void sendTypedData(int id, byte type, byte[] data) {
        int length = data.length;
        byte[] packet = new byte[data.length + 5];
        packet[0] = 18;
        packet[1] = 0;
        packet[2] = type;
        packet[3] = (byte) (length >> 8 & 0xff);
        packet[4] = (byte) (length & 0xff);
        System.arraycopy(data, 0, packet, 5, data.length);
        sendToDevice(DeviceTables.legacyCodeMap, id, 0, 20, packet);
    }

    /**
     * Frame layout: command high and low byte, a zero, a single length byte, then the value.
     * Because the length field is one byte, it only describes values up to 255 bytes. syncTime and
     * buildPacket case 2 use command 8198 to push a time value to a peer.
     */
    public final void sendResponse(int id, short cmd, byte[] value) {
        byte[] cmdBytes = ByteUtils.shortToBytes(cmd);
        byte[] packet = new byte[value.length + 4];
        packet[0] = cmdBytes[0];
        packet[1] = cmdBytes[1];
        packet[2] = 0;
        packet[3] = (byte) value.length;
        System.arraycopy(value, 0, packet, 4, value.length);
        sendToDevice(DeviceTables.sdkToLegacyMap, id, 0, 20, packet);
    }

    /**
     * Records a 4-byte time value from the given id and decides whether it sets the system clock
     * and whether it must be pushed to a peer. The authority is id 16776960 or, failing that,
     * whichever of 22016 or 20992 is first on the white list. Values from other sources are only
     * recorded for later comparisons. The method returns at once when MainService is not running.
     */
    public void syncTime(int id , byte[] value) {
        MainService service = MainService.getInstance();
        if(service == null){
            return;
        }
        List<Integer> whiteListIds = service.getWhiteListIds();
        // With no white list, only the value from id 16776960 matters: it is stored and may set
        // the clock once. Values from the peers are dropped without being recorded.
        if(whiteListIds == null || whiteListIds.isEmpty()){
            if(id == 16776960){ // 无白名单
                // 直接同步系统时间
                setData(16776960, 2, value);
                deviceTime = ByteUtils.bytesToInt(value);
                if(!timeSynced){
                    boolean success_ = SystemClock.setCurrentTimeMillis((long) deviceTime * 1000 - TimeZone.getDefault().getRawOffset());
                    if(success_){
                        timeSynced = true;
                    }
                }
            }
            return;
        }
        // Each incoming value is recorded before the branches below, so every comparison uses the
        // newest known times from all sources.
        if(id == 16776960){
            deviceTime = ByteUtils.bytesToInt(value);
        }
        if(id == 22016){
            peerTimeB = ByteUtils.bytesToInt(value);
        }
        if(id == 20992){
            peerTimeA = ByteUtils.bytesToInt(value);
        }
        Integer firstId = whiteListIds.get(0);
        // Id 16776960 is authoritative whatever the order of the white list. Its value is stored
        // under data id 2, and a peer is resent the time only when it drifts by more than 60
        // seconds.
        if(id == 16776960) {
            setData(16776960, 2, value);
            if(whiteListIds.contains(22016) && peerTimeB >= 0){
                // For example, deviceTime 100000 and peerTimeB 100090 give a diff of 90, so 22016
                // is sent command 8198 with the same 4 bytes; a diff of exactly 60 sends nothing.
                int diff = Math.abs(deviceTime - peerTimeB);
                if(diff > 60){//差值大于一分钟 向22016广播时间
                    sendResponse(22016, (short) 8198, value);
                }
            }
            if(whiteListIds.contains(20992) && peerTimeA >= 0){
                int diff = Math.abs(deviceTime - peerTimeA);
                if(diff > 60){//差值大于一分钟 向20992广播时间
                    sendResponse(20992, (short) 8198, value);
                }
            }
            // The value holds local seconds, so the raw zone offset is taken off to reach UTC
            // milliseconds. For example, 100000 s at UTC+1 gives 100,000,000 − 3,600,000 =
            // 96,400,000 ms. The flag only changes when SystemClock reports success, so a failed
            // attempt is retried on the next value.
            if(!timeSynced) {
                boolean success_ = SystemClock.setCurrentTimeMillis((long) deviceTime * 1000 - TimeZone.getDefault().getRawOffset());
                if(success_){
                    timeSynced = true;
                }
            }
        } else if(firstId == 22016) {
            if(id == 22016) {
                setData(16776960, 2, value);
                if(!timeSynced) {
                    long millis = (long) peerTimeB * 1000 - TimeZone.getDefault().getRawOffset();
                    boolean success_ = SystemClock.setCurrentTimeMillis(millis);
                    if(success_){
                        timeSynced = true;
                    }
                }
                if(whiteListIds.contains(20992) && peerTimeA >= 0){
                    int diff = Math.abs(peerTimeB - peerTimeA);
                    if(diff > 60){//差值大于一分钟 向20992广播时间
                        sendResponse(20992, (short) 8198, value);
                    }
                }
            }
        } else if(firstId == 20992) {
            if(id == 20992) {
                setData(16776960, 2, value);
                if(!timeSynced) {
                    long millis = (long) peerTimeA * 1000 - TimeZone.getDefault().getRawOffset();
                    boolean success_ = SystemClock.setCurrentTimeMillis(millis);
                    if(success_){
                        timeSynced = true;
                    }
                }
                if(whiteListIds.contains(22016) && peerTimeB >= 0){
                    int diff = Math.abs(peerTimeA - peerTimeB);
                    if(diff > 60){//差值大于一分钟 向22016广播时间
                        sendResponse(22016, (short) 8198, value);
                    }
                }
            }
        }
    }

    /**
     * Serves command ids 513–518 and 533–537 from buildPacket. Ids 513–518 register a ControlTask,
     * using the cmdGroup that cacheGroup4 maps for them, and forward to the active channel; their
     * final reply comes when sendData completes the task. Ids 533–537 update MainService lists and
     * answer directly. Any other id returns without a reply.
     */
    public final void handleCommand(BasePort port, int cmdGroup, DataFrame frame, Frame srcFrame) {
        byte[] payload = frame.getPayload();
        // The command id is read from getLength, the same way buildPacket reads it; the getId
        // result below is not kept.
        int cmdId = frame.getLength();
        frame.getId();
        switch (cmdId) {
            // Both ids need an active channel and answer status 16 without a task when it is 0.
            // 513 only registers its task, with group 132, while 514 also forwards the payload and
            // registers group 134. Neither writes a direct status here.
            case 513:
            case 514: {
                int portId = MainService.getInstance().getActiveChannelId();
                if (portId == 0) {
                    writeTo(port, ByteUtils.shortToBytes((short) 16), srcFrame);
                    return;
                }
                addControlTask(port, srcFrame, cmdGroup);
                if (cmdId == 514) {
                    sendCommand(payload, new byte[]{}, portId);
                    break;
                }
                return;
            }
            case 515:
            case 516:
            case 517: {
                addControlTask(port, srcFrame, cmdGroup);
                // The first three payload bytes form the target id, with a zero byte placed in
                // front to fill four bytes. The rest becomes the data, so the payload must hold at
                // least three bytes. The task is registered even when the target is not 20992, and
                // in that case nothing is sent.
                int targetId = ByteUtils.bytesToInt(new byte[]{0, payload[0], payload[1], payload[2]});
                int dataLength = payload.length - 3;
                byte[] data = new byte[dataLength];
                for (int i = 0; i < dataLength; i++) {
                    data[i] = payload[i + 3];
                }
                // 515 sends its data as type 4 and 516 as type 3 through sendTypedData, while 517
                // sends an empty frame; all three act only when the target id is 20992.
                if (cmdId == 515) {
                    if (targetId == 20992) {
                        sendTypedData(targetId, (byte) 4, data);
                    }
                    return;
                }
                if (cmdId == 516) {
                    if (targetId == 20992) {
                        sendTypedData(targetId, (byte) 3, data);
                    }
                    return;
                }
                if (cmdId == 517 && targetId == 20992) {
                    sendToDevice(DeviceTables.legacyCodeMap, targetId, 0, 20, new byte[]{});
                }
                return;
            }
            // Like 514 but with group 136: it needs an active channel, otherwise it answers 16,
            // and it forwards the whole payload.
            case 518: {
                int portId = MainService.getInstance().getActiveChannelId();
                if (portId == 0) {
                    writeTo(port, ByteUtils.shortToBytes((short) 16), srcFrame);
                    return;
                }
                addControlTask(port, srcFrame, cmdGroup);
                sendCommand(payload, new byte[]{}, portId);
                break;
            }
            case 533: {
                // Layout: a leading zero byte, then the remaining bytes taken one by one as chars
                // to form a string for mediaSafeExit. The answer is 0 only when that call returns
                // true. An empty payload, a non-zero first byte or a false result all answer 6.
                if (payload.length > 0 && payload[0] == 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 1; i < payload.length; i++) {
                        builder.append((char) payload[i]);
                    }
                    int logCount = LogUtil.logCount;
                    if (MainService.getInstance().mediaSafeExit(builder.toString())) {
                        writeTo(port, ByteUtils.shortToBytes((short) 0), srcFrame);
                        return;
                    }
                }
                writeTo(port, ByteUtils.shortToBytes((short) 6), srcFrame);
                return;
            }
            case 534: {
                // Layout: a count byte, then 4 bytes per id, so a count of 2 needs at least 9
                // bytes. The count is a signed byte, so a value of 0x80 or more reads as negative,
                // passes the length check and stores an empty list. A successful store writes no
                // status back, and only a short payload answers 6.
                if (payload.length > 0) {
                    ArrayList<Integer> list = new ArrayList<>();
                    byte count = payload[0];
                    if (payload.length > count * 4) {
                        for (int i = 0; i < count; i++) {
                            byte[] idBytes = new byte[4];
                            int offset = i * 4;
                            idBytes[0] = payload[offset + 1];
                            idBytes[1] = payload[offset + 2];
                            idBytes[2] = payload[offset + 3];
                            idBytes[3] = payload[offset + 4];
                            list.add(ByteUtils.bytesToInt(idBytes));
                        }
                        MainService.getInstance().setWhiteListIds(list);
                        return;
                    }
                }
                writeTo(port, ByteUtils.shortToBytes((short) 6), srcFrame);
                return;
            }
            case 535: {
                // Same layout and rules as 534, but the list becomes the push ids that buildPacket
                // case 255 sends raw data to.
                if (payload.length > 0) {
                    ArrayList<Integer> list = new ArrayList<>();
                    byte count = payload[0];
                    if (payload.length > count * 4) {
                        for (int i = 0; i < count; i++) {
                            byte[] idBytes = new byte[4];
                            int offset = i * 4;
                            idBytes[0] = payload[offset + 1];
                            idBytes[1] = payload[offset + 2];
                            idBytes[2] = payload[offset + 3];
                            idBytes[3] = payload[offset + 4];
                            list.add(ByteUtils.bytesToInt(idBytes));
                        }
                        MainService.getInstance().setPushIds(list);
                        return;
                    }
                }
                writeTo(port, ByteUtils.shortToBytes((short) 6), srcFrame);
                return;
            }
            case 536: {
                // Layout: a count byte, then per entry a 4-byte id, a code-count byte and 2 bytes
                // per code. For example, one id with two codes takes 1 + 4 + 1 + 4 = 10 bytes,
                // with the codes at positions 6–7 and 8–9. An empty payload stores an empty map,
                // and the answer is always 0.
                HashMap map = new HashMap<>();
                if (payload.length > 0) {
                    byte count = payload[0];
                    int offset = 0;
                    for (int i = 0; i < count; i++) {
                        int id = ByteUtils.bytesToInt(new byte[]{payload[offset + 1], payload[offset + 2], payload[offset + 3], payload[offset + 4]});
                        ArrayList list = new ArrayList<>();
                        offset += 5;
                        byte codeCount = payload[offset];
                        for (int j = 0; j < codeCount; j++) {
                            byte[] codeBytes = new byte[2];
                            codeBytes[0] = payload[offset + 1];
                            offset += 2;
                            codeBytes[1] = payload[offset];
                            list.add(ByteUtils.bytesToShort(codeBytes));
                        }
                        map.put(id, list);
                    }
                }
                MainService.getInstance().setWhiteList(map);
                writeTo(port, ByteUtils.shortToBytes((short) 0), srcFrame);
                return;
            }
            case 537: {
                // Layout: a count byte, then per entry a 2-byte code, an id-count byte and 4 bytes
                // per id. Each code must be a key of shortCodeMap and is replaced by its mapped
                // int; the first unknown code answers 6 and nothing is stored. An empty payload
                // also answers 6.
                HashMap map = new HashMap<>();
                if (payload.length > 0) {
                    byte count = payload[0];
                    int offset = 0;
                    for (int i = 0; i < count; i++) {
                        short code = ByteUtils.bytesToShort(new byte[]{payload[offset + 1], payload[offset + 2]});
                        if (!DeviceTables.shortCodeMap.containsKey(code)) {
                            writeTo(port, ByteUtils.shortToBytes((short) 6), srcFrame);
                            return;
                        }
                        int id = DeviceTables.shortCodeMap.get(code).intValue();
                        ArrayList list = new ArrayList<>();
                        offset += 3;
                        byte idCount = payload[offset];
                        for (int j = 0; j < idCount; j++) {
                            byte[] idBytes = new byte[4];
                            idBytes[0] = payload[offset + 1];
                            idBytes[1] = payload[offset + 2];
                            idBytes[2] = payload[offset + 3];
                            offset += 4;
                            idBytes[3] = payload[offset];
                            list.add(ByteUtils.bytesToInt(idBytes));
                        }
                        map.put(id, list);
                    }
                    MainService.getInstance().setDeviceConfig(map);
                    writeTo(port, ByteUtils.shortToBytes((short) 0), srcFrame);
                    return;
                }
                writeTo(port, ByteUtils.shortToBytes((short) 6), srcFrame);
                return;
            }
            default:
                return;
        }
        // Only the break paths of 514 and 518 reach this point, so those commands leave their
        // answer to the ControlTask.
        int logCount = LogUtil.logCount;
    }

    /**
     * Wraps the frame for a side module selected by moduleIndex. The layout is two zero bytes,
     * then -1, -1, 0, 0, 1, then bytes 2 and 3 of intToBytes of the command id, a single
     * payload-length byte, and the payload from position 10. The sender is answered 0 as soon as
     * sendRawData returns; no result from the module is awaited.
     */
    public final void forwardToModule(BasePort port, DataFrame frame, Frame srcFrame, byte moduleIndex) {
        byte[] payload = frame.getPayload();
        byte[] data = new byte[payload.length + 10];
        System.arraycopy(new byte[]{-1, -1, 0, 0, 1}, 0, data, 2, 5);
        data[7] = ByteUtils.intToBytes(frame.getLength())[2];
        data[8] = ByteUtils.intToBytes(frame.getLength())[3];
        data[9] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            data[i + 10] = payload[i];
        }
        MainService.getInstance().sendRawData(moduleIndex, data);
        writeTo(port, ByteUtils.shortToBytes((short) 0), srcFrame);
    }

    /**
     * Queues a pending reply keyed by cmd through scheduleTimeout. The cmd values used in this
     * file (129–138) are the same numbers sendData later passes to completeRequest or
     * sendTaskResult, so the key must match the command the peer will echo.
     */
    public final void addControlTask(BasePort port, Frame frame, int cmd) {
        ControlTask task = new ControlTask();
        task.code = cmd;
        task.port = port;
        task.context = frame;
        scheduleTimeout(task);
    }

    /**
     * Result frame layout: 0, 0, -1, -1, 0, cmd high and low byte, 0, 1, then the data. It
     * completes the request registered under taskId, such as 133 with result id 513 for a
     * configuration read.
     */
    public final void sendTaskResult(short cmd, int taskId, byte[] data) {
        byte[] packet = new byte[data.length + 9];
        packet[0] = 0;
        packet[1] = 0;
        packet[2] = -1;
        packet[3] = -1;
        packet[4] = 0;
        packet[5] = (byte) (cmd >> 8 & 0xff);
        packet[6] = (byte) (cmd & 0xff);
        packet[7] = 0;
        packet[8] = 1;
        System.arraycopy(data, 0, packet, 9, data.length);
        completeRequest(taskId, packet);
    }

    /**
     * Places the header in front of the data and sends both to portId through legacyCodeMap. Every
     * call in this file passes an empty header, so the packet equals the data.
     */
    public final void sendCommand(byte[] data, byte[] header, int portId) {
        byte[] packet = new byte[header.length + data.length];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(data, 0, packet, header.length, data.length);
        sendToDevice(DeviceTables.legacyCodeMap, portId, 0, 20, packet);
    }

    /**
     * A fixed list returned in this order; in decimal, 0x0201 is 513 and 0x021C is 540.
     */
    public List<Short> getSupportedCommands() {
        List<Short> supportedCmds = new ArrayList<>();
        supportedCmds.add((short)0x0201);
        supportedCmds.add((short)0x011C);
        supportedCmds.add((short)0x0207);
        supportedCmds.add((short)0x0208);
        supportedCmds.add((short)0x0204);
        supportedCmds.add((short)0x0209);
        supportedCmds.add((short)0x0125);
        supportedCmds.add((short)0x0126);
        supportedCmds.add((short)0x012B);
        supportedCmds.add((short)0x020A);
        supportedCmds.add((short)0x020B);
        supportedCmds.add((short)0x020C);
        supportedCmds.add((short)0x020D);
        supportedCmds.add((short)0x020E);
        supportedCmds.add((short)0x020F);
        supportedCmds.add((short)0x021C);
        return supportedCmds;
    }

    /**
     * Answers status 3 for every frame, whatever its content.
     */
    @Override
    public byte[] parseResponse(DataFrame frame) {
        return ByteUtils.shortToBytes((short) 3);
    }

    /**
     * Message 0 is posted by buildPacket case 41 two seconds after the sender is answered, so the
     * reply goes out before shutdown starts.
     */
    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case 0:
                LogUtil.logInfo("SYSTEM", "执行关机指令");
                MainService.getInstance().shutdown();
                break;
        }
    }


    /**
     * Central handler for set and command frames, dispatched by the command id read from
     * getLength. The group lookup unboxes the Integer from versionTable, so each id that reaches
     * here must have an entry for its typeId in the table cacheGroup4 builds. Ids 50–52 update
     * stored values and return status 0 directly. Every other path answers through writeTo or a
     * ControlTask and returns null.
     */
    @Override
    public byte[] buildPacket(BasePort origin, BasePort src, DataFrame frame, Frame srcFrame) {
        // 1. 获取数据类型
        int typeId = frame.getId();
        // 2. 获取指令ID
        int cmdId = frame.getLength();
        // 3. 通过指令ID获取指令组ID
        int cmdGroup = this.versionTable.get(typeId).get(cmdId);
        if(cmdId >= 50 && cmdId <= 52){
            HashMap<Integer, byte[]> group = this.dataTable.get(typeId);
            HashMap<Integer, byte[]> dataBytes = new HashMap<>();
            if (group != null) {
                byte[] setBytes = frame.getPayload();
                // swapValue merges the new bytes into the stored group and collects what changed
                // into dataBytes, and sendChanges reports them under typeId. If the group is
                // missing, the method falls through to return null without a reply.
                swapValue(group,dataBytes, cmdId, setBytes);
                sendChanges(dataBytes, typeId);
                return ByteUtils.shortToBytes((short) 0);// 正常
            }
        }else if(cmdId >= 0 && cmdId < 256){
            // Ids 0–255 other than 50–52 are local settings. sub_cmd and content both hold the
            // command id, and most successful cases also store the payload under data id 16776960
            // so later reads see it.
            byte[] payload = frame.getPayload();
            int sub_cmd = frame.getLength();
            int content = frame.getLength();
            switch (content){
                // The payload, trimmed, is the scan filter passed to the port registered on
                // channel 6. Without that port the answer is 6.
                case 0:
                    if(MainService.getInstance() != null && MainService.getInstance().getChannelPorts().containsKey(6)) {
                        BleMasterPort masterPort = (BleMasterPort) MainService.getInstance().getChannelPorts().get(6);
                        masterPort.startScan(new String(frame.getPayload()).trim());
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);// 正常
                    } else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);
                    }
                    break;
                // Pushes the new time to every white-listed id with command 8198 and then sets the
                // system clock right away, whatever timeSynced holds and whether or not the set
                // succeeds. The payload is read as local seconds, with the same offset handling as
                // syncTime.
                case 2: { // 时间同步
                    List<Integer> whiteListIds = MainService.getInstance().getWhiteListIds();
                    if(!whiteListIds.isEmpty()){
                        for(int i = 0; i < whiteListIds.size(); i++){
                            sendResponse(whiteListIds.get(i), (short) 8198, payload);
                        }
                    }
                    long millis = (long) ByteUtils.bytesToInt(payload) * 1000 - TimeZone.getDefault().getRawOffset();
                    int logCount = LogUtil.logCount;
                    TimeZone.getDefault().getRawOffset();
                    SystemClock.setCurrentTimeMillis(millis);
                    setData(16776960, sub_cmd, payload);
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);// 正常
                    break;
                }
                case 11:
                    writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);
                    break;
                case 29: {
                    // Only the first 18 bytes become the name passed, trimmed, to the channel 5
                    // port, but the full payload is what gets stored. The answer is 6 when no port
                    // is registered on channel 5.
                    byte[] nameBytes = frame.getPayload();
                    StringBuilder sb = new StringBuilder();
                    int maxBytesToConvert = Math.min(nameBytes.length, 18);
                    for (int i = 0; i < maxBytesToConvert; i++) {
                        char asciiChar = (char) nameBytes[i]; // 通过强制类型转换直接获取对应的ASCII字符
                        sb.append(asciiChar);
                    }
                    String result = sb.toString();
                    LogUtil.logInfo("SYSTEM",""+result);
                    boolean success;
                    if(MainService.getInstance().getChannelPorts().containsKey(5)){
                        BaseBleSlavePort bleSlavePort = (BaseBleSlavePort) MainService.getInstance().getChannelPorts().get(5);
                        bleSlavePort.handleRequest(result.trim(),src,srcFrame);
                        success = true;
                    }else {
                        success = false;
                    }
                    if(success){
                        setData(16776960, sub_cmd, payload);
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);// 参数无效
                    }
                    break;
                }
                // Forwards the payload unchanged to each id set by handleCommand 535. Each of
                // those ids is expected to have an entry in the port map. The answer is 0 even
                // when the list is empty.
                case 255: {
                    List<Integer> broadcastIds = MainService.getInstance().getPushIds();
                    if(!broadcastIds.isEmpty()){
                        for(int i = 0; i < broadcastIds.size(); i++){
                            MainService.getInstance().getPortMap().get(broadcastIds.get(i))
                                    .onRawData(broadcastIds.get(i), payload);
                        }
                    }
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    break;
                }
                case 33:
                // Both need an active channel and answer 16 without it. On success no status is
                // written here; the reply comes from the ControlTask once sendData sees the peer's
                // answer for that code.
                case 34: {
                    byte[] setBytes = frame.getPayload();
                    int subCmd = frame.getLength();
                    int portId = MainService.getInstance().getActiveChannelId();
                    if(portId == 0){
                        writeTo(src, ByteUtils.shortToBytes((short) 16), srcFrame);
                        break;
                    }
                    if(subCmd == 33){
                        // Payload byte 0 selects the task code: 0 gives 130, 1 gives 129 and 2
                        // gives 131. All three sends are identical empty frames, so only the task
                        // code differs. Any other byte ends the case with no task and no reply.
                        if(setBytes[0] == 0){
                            addControlTask(src, srcFrame, 130);
                            sendCommand(new byte[]{}, new byte[]{}, portId);
                        }else if(setBytes[0] == 1){
                            addControlTask(src, srcFrame, 129);
                            sendCommand(new byte[]{}, new byte[]{}, portId);
                        }else {
                            if(setBytes[0] != 2){
                                break;
                            }
                            addControlTask(src, srcFrame, 131);
                            sendCommand(new byte[]{}, new byte[]{}, portId);
                        }
                    }else {
                        if(subCmd != 34){
                            break;
                        }
                        // cmdGroup is 138 here, from cacheGroup4's mapping for 34, and the payload
                        // is forwarded unchanged.
                        addControlTask(src, srcFrame, cmdGroup);
                        sendCommand(setBytes, new byte[]{}, portId);
                    }
                    int logCount = LogUtil.logCount;
                    break;
                }
                case 35: {// 心跳
                    // The payload is stored before getHeartTimeout reads it back, so a payload of
                    // 60 immediately gives the channel 5 port a timeout count of 60 and a reset
                    // heartbeat counter. The value is reloaded through the CommandPort registered
                    // under short id -1; if that lookup fails, the old count stays.
                    BaseBleSlavePort portByID = (BaseBleSlavePort) MainService.getInstance().getChannelPorts().get(5);
                    if(portByID != null){
                        setData(16776960, sub_cmd, payload);
                        portByID.heartCount.set(0);
                        CommandPort commandPort = (CommandPort)MainService.getInstance().getShortPortMap().get((short)-1);
                        if(commandPort != null){
                            portByID.heartTimeoutCnt = commandPort.getHeartTimeout();
                        }
                        LogUtil.logInfo("BaseBleSlavePort","updateHeartTimeCnt-heartTimeOutCnt:" + portByID.heartTimeoutCnt);
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);// 参数无效
                    }
                    break;
                }
                case 37:
                case 38:
                case 39:
                case 40: {
                    // 38, 39 and 40 write the payload text to the application, bootanimation and
                    // bootlogo files that fillGroup2 reads back at start-up. The directory
                    // defaults to /private in state 0 and /mnt/private in state 1, unless the
                    // mid.private property overrides it. Any other state writes no file but still
                    // stores the value and answers 0.
                    if(sub_cmd == 38){// 安装包
                        String instructions = new String(payload);
                        int state = GlobalState.state;
                        if(state == 0){
                            writeFile(System.getProperty("mid.private", "/private") + "/application",instructions);
                        }else if(state == 1){
                            writeFile(System.getProperty("mid.private", "/mnt/private") + "/application",instructions);
                        }
                    }else if(sub_cmd == 39){// 动画
                        String anim = new String(payload);
                        int state = GlobalState.state;
                        if(state == 0){
                            writeFile(System.getProperty("mid.private", "/private") + "/bootanimation",anim);
                        }else if(state == 1){
                            writeFile(System.getProperty("mid.private", "/mnt/private") + "/bootanimation",anim);
                        }
                    }else if(sub_cmd == 40){// logo
                        String logo = new String(payload);
                        int state = GlobalState.state;
                        if(state == 0){
                            writeFile(System.getProperty("mid.private", "/private") + "/bootlogo",logo);
                        }else if(state == 1){
                            writeFile(System.getProperty("mid.private", "/mnt/private") + "/bootlogo",logo);
                        }
                    }
                    setData(16776960, sub_cmd, payload);
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    break;
                }
                // Answers 0 and stores the value first, then posts message 0 with a 2000 ms delay
                // so handleOtherMessage shuts the system down.
                case 41:
                    handler.sendEmptyMessageDelayed(0,2000);
                    setData(16776960, sub_cmd, payload);
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    break;
                case 43: {// 亮度
                    // The stored value is the brightness read back from the system after the
                    // change, not the requested level, so a clamped request is reported as
                    // applied.
                    short level = ByteUtils.bytesToShort(payload);
                    if(MainService.getInstance().setBrightness(level)){
                        setData(16776960, sub_cmd, ByteUtils.shortToBytes((short) MainService.getInstance().getSystemBrightness()));
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);// 参数无效
                    }
                    break;
                }
                case 44: {// 亮度模式
                    // Mode byte 0 or 1 is passed to MainService as is, and the read-back mode is
                    // stored on success. An empty payload cannot be indexed here.
                    byte modeByte = payload[0];
                    if(MainService.getInstance().setBrightnessMode(modeByte)){
                        setData(16776960, sub_cmd, new byte[]{ (byte) MainService.getInstance().getSystemBrightnessMode()});
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);// 参数无效
                    }
                    break;
                }
                case 45: {// 媒体扫描
                    // Any non-zero first byte enables scanning; the raw byte is stored so later
                    // reads return exactly what was sent.
                    boolean b = payload[0] != 0x00;
                    if(MainService.getInstance().setMediaScan(b)){
                        setData(16776960, sub_cmd, new byte[]{ payload[0] });
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);
                    }
                    break;
                }
                case 46:
                    // Extra bytes beyond the first four are ignored, and a payload shorter than 4
                    // bytes answers 6. 47 below instead needs exactly 4.
                    if(payload.length >= 4){
                        setData(16776960, sub_cmd, new byte[]{payload[0], payload[1], payload[2], payload[3]});
                        int value = ByteUtils.bytesToInt(new byte[]{payload[0], payload[1], payload[2], payload[3]});
                        MainService.getInstance().setMode(value);
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);
                    }
                    break;
                case 47:
                    if(payload.length == 4){
                        setData(16776960, sub_cmd, payload);
                        MainService.getInstance().setSysType(ByteUtils.bytesToInt(payload));
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);
                    }
                    break;
                case 48:
                    // 清空白名单
                    MainService.getInstance().clearWhiteList();
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    break;
                case 49:
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    break;
                case 53: {// 设置待机超时
                    int timeout;
                    // Maps the code to milliseconds using the same table as toTimeoutCode. For
                    // example, code 0x05 writes 300000, while an unknown code such as 0x20 writes
                    // the 30000 default.
                    switch (payload[0] & 0xFF) { // 取低8位，规避ubyte溢出
                        case 0x00: timeout = 10000; break;         // 10s
                        case 0x01: timeout = 15000; break;         // 15s
                        case 0x02: timeout = 30000; break;         // 30s
                        case 0x03: timeout = 60000; break;         // 1min
                        case 0x04: timeout = 120000; break;        // 2min
                        case 0x05: timeout = 300000; break;        // 5min
                        case 0x06: timeout = 600000; break;        // 10min
                        case 0x07: timeout = 1800000; break;       // 30min
                        case 0x08: timeout = 3600000; break;       // 1hour
                        case 0x09: timeout = 180000; break;        // 3min
                        case 0xFF: timeout = Integer.MAX_VALUE; break; // 永不休眠
                        default:   timeout = 30000;                // 默认30s
                    }
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, timeout);
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    // The stored code is derived from the setting read back after the write, so it
                    // reflects what the system kept. An unknown request ends up stored as code 2.
                    byte timeCode = toTimeoutCode(Settings.System.getInt(context.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, 30000));
                    setData(16776960, 53, new byte[]{timeCode});
                    break;
                }
                case 54: {//切换USB模式
                    byte usbMode = payload[0];
                    // Byte 0 runs the host-mode command and byte 1 the device-mode command; any
                    // other byte runs nothing. In every case the answer is 0 and the mode that
                    // getUsbMode then reports is stored.
                    switch (usbMode){
                        case 0:
                            FileUtil.runCommand(DeviceTables.usbHostCommand);
                            break;
                        case 1:
                            FileUtil.runCommand(DeviceTables.usbDeviceCommand);
                            break;
                        default:
                            break;
                    }
                    writeTo(src,ByteUtils.shortToBytes((short) 0),srcFrame);
                    setData(16776960,54,new byte[]{(byte) getUsbMode()});
                    break;
                }
                case 55: //设置通信数据帧大小
                    // The single byte is read unsigned, so 0xC8 sets a frame size of 200.
                    // fillGroup2 reads this global back for key 0x37.
                    if(payload.length == 1){
                        DeviceTables.frameSize = payload[0] & 0xFF;
                        writeTo(src,ByteUtils.shortToBytes((short) 0),srcFrame);
                        setData(16776960, 55, new byte[]{payload[0]});
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);
                    }
                    break;
                case 56: // pa12电平
                    // Any non-zero byte drives the line high. A payload that is not exactly one
                    // byte answers 6.
                    if(payload.length == 1){
                        boolean status = payload[0] != 0;
                        MainService.getInstance().setGpioState(status);
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        setData(16776960, 56, new byte[]{payload[0]});
                    }else {
                        writeTo(src, ByteUtils.shortToBytes((short) 6), srcFrame);
                    }
                    break;
                default:
                    // Ids 0–255 without their own case simply store the payload and answer 0, so
                    // any such id is accepted.
                    setData(16776960, sub_cmd, payload);
                    writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                    break;
            }
            return null;
        }else if(cmdId >= 512 && cmdId <= 538){
            // This range goes to handleCommand, which answers or defers on its own.
            handleCommand(src, cmdGroup, frame, srcFrame);
            return null;
        }else {
            byte[] payload = frame.getPayload();
            // Masking keeps the low 16 bits, so a command id of -3328 becomes 0xF300. Ids 256–511
            // and 539–0xEFFF also land in this branch and only get a reply if the switch below
            // lists them.
            int num = frame.getLength() & 0xFFFF; // 确保正确处理16位无符号整数
            // Each 256-id block goes to one side module, so 0xF1A5 forwards to module index 1. The
            // module slot is chosen by range alone, not by the exact id.
            if (num >= 0xF000 && num < 0xF100) {
                // Module1
                forwardToModule(src, frame, srcFrame, (byte)0x00);
            } else if (num >= 0xF100 && num < 0xF200) {
                // Module2
                forwardToModule(src, frame, srcFrame, (byte)0x01);
            } else if (num >= 0xF200 && num < 0xF300) {
                // Module3
                forwardToModule(src, frame, srcFrame, (byte)0x02);
            }else if(num >= 0xF300){//canbus485透传
                byte[] payload1 = frame.getPayload();
                // Layout: a 4-byte device id, then the bytes to pass through, so at least 5 bytes
                // are needed or the answer is 4. The id must be known both as a port and as a
                // device, otherwise the answer is 15.
                if(payload1.length > 4){
                    int deviceId = ByteUtils.bytesToInt(Arrays.copyOfRange(payload1, 0, 4));
                    BasePort port = MainService.getInstance().getDevicePorts().get(deviceId);
                    BaseDevice baseDevice = MainService.getInstance().getPortMap().get(deviceId);
                    if(baseDevice == null || port == null){
                        writeTo(src, ByteUtils.shortToBytes((short) 15), srcFrame);
                    }else {
                        byte[] passThrough = Arrays.copyOfRange(payload1, 4, payload1.length);
                        // RS-485 ports get the raw bytes with a 300 argument, and CAN ports go
                        // through sdkToLegacyMap. A port of any other kind is answered 0 without
                        // anything being sent.
                        if(port instanceof Base485Port){
                            sendRaw(deviceId, 0, passThrough, 300);
                        }else if(port instanceof CanPort || port instanceof SocketCanPort){
                            sendToDevice(DeviceTables.sdkToLegacyMap, deviceId,0,20,passThrough);
                        }
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);// 正常
                    }
                }else {
                    writeTo(src, ByteUtils.shortToBytes((short) 4), srcFrame);
                }
            }
            else {
                switch (num) {
                    case 0x1001:
                        // completeSysUpdate(true) decides the answer: 0 on success, 7 otherwise.
                        if(LargePackManager.getInstance().completeSysUpdate(true)){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    case 0x1002:
                    case 0x1003:
                    case 0x1004:
                    case 0x1005:
                    case 0x1006:
                    case 0x1007:
                    case 0x1010: {
                        // Layout: a leading zero byte, then path characters taken one by one from
                        // the remaining bytes. A non-zero first byte answers 7 without calling
                        // anything. Each id calls one operation, and its boolean result picks
                        // status 0 or 7.
                        byte[] setBytes = frame.getPayload();
                        frame.getLength();
                        byte firstByte = setBytes[0];
                        StringBuilder builder = new StringBuilder();
                        if (firstByte == 0) {
                            for(int i = 1; i < setBytes.length;i++){
                                builder.append((char)setBytes[i]);
                            }
                            int logCount = LogUtil.logCount;
                            boolean success = true;
                            if(num == 0x1002){
                                success = LargePackManager.getInstance().updateMcu(builder.toString());
                            }else if(num == 0x1003){
                                success = MainService.getInstance().setBootAnimation(builder.toString());
                            }else if(num == 0x1004){
                                success = MainService.getInstance().setBootLogo(builder.toString());
                            }else if(num == 0x1005){
                                success = MainService.getInstance().installApk(builder.toString());
                            }else if(num == 0x1006){
                                success = LargePackManager.getInstance().upgradeFromOta(false, new File(builder.toString()));
                            }else if(num == 0x1007){
                                success = MainService.getInstance().setDefaultInputMethod(builder.toString());
                            }else if(num == 0x1010){//在新线程中执行大包升级
                                // The upgrade runs on its own thread and success stays true, so
                                // 0x1010 answers 0 as soon as the thread starts, before the
                                // upgrade finishes or reports failure.
                                LargePackManager manager = LargePackManager.getInstance();
                                String path = builder.toString();
                                new Thread(new LargePackUpgradeTask(manager, path)).start();
                            }else {
                                success = false;
                            }
                            if(success){
                                writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                            }else {
                                writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                            }
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    }
                    case 0x1008: {
                        // Here and in 0x1011 a zero byte means enable; in 0x1009–0x100C a non-zero
                        // byte means enable.
                        boolean enable = payload[0] == 0;
                        if(MainService.getInstance().setImmersiveMode(enable)){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    }
                    case 0x1009: {
                        boolean enable = payload[0] != 0;
                        if(MainService.getInstance().setPowerGpio(enable)){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    }
                    case 0x100A: {
                        boolean enable = payload[0] != 0;
                        if(MainService.getInstance().setLcdBacklight(enable)){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    }
                    case 0x100B: {
                        boolean enable = payload[0] != 0;
                        if(MainService.getInstance().setPowerKeyClick(enable)){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    }
                    case 0x100C: {
                        boolean enable = payload[0] != 0;
                        if(MainService.getInstance().setPowerKeyLongPress(enable)){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    }
                    case 0x100D:
                        if(MainService.getInstance().simulatePowerKey()){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    case 0x100E:
                        if(MainService.getInstance().shutdown()){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    case 0x100F:
                        // The result of initPort is only logged, and the answer is 0 whatever it
                        // was.
                        LogUtil.logInfo("SYSTEM", "ctrCmdOperate-打开数据库-rescode:" + MainService.getInstance().initPort());
                        writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        break;
                    case 0x1011: {
                        boolean enable = payload[0] == 0;
                        if(MainService.getInstance().setStatusBarHidden(enable)){
                            writeTo(src, ByteUtils.shortToBytes((short) 0), srcFrame);
                        }else {
                            writeTo(src, ByteUtils.shortToBytes((short) 7), srcFrame);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the bytes in a DataPacket for the requested range, with the fixed values 0 and 1, and
     * sends it as the reply to srcFrame. Several callers pass null when they have nothing to list.
     */
    public final void replyWithBytes(BasePort port, PositionRange positionRange, Frame srcFrame, byte[] bytes) {
        DataPacket dataPacket = new DataPacket(positionRange, (short) 0, (short)1, bytes);
        sendRequest(port, dataPacket, srcFrame);
    }

    /**
     * Reports false for every command group.
     */
    @Override
    public boolean checkState(int cmdGroup){
        return false;
    }

    /**
     * This device builds no outgoing command list for any group.
     */
    @Override
    public List<Byte> buildCommand(int groupId) {
        return null;
    }

    /**
     * Each entry is merged into the stored 16776960 group through swapValue, which collects
     * changes in dataBytes, and all changes go out in one sendChanges call. If the group is
     * missing, nothing is reported.
     */
    public void pushDataMap(Map<Integer, byte[]> data){
        // 构建上报数据
        HashMap<Integer, byte[]> dataBytes = new HashMap<>();
        HashMap<Integer, byte[]> groupDataOrigin = this.dataTable.get(16776960);
        if (groupDataOrigin != null) {
            for (Integer cmdId : data.keySet()) {
                swapValue(groupDataOrigin,dataBytes, cmdId, data.get(cmdId));
            }
            sendChanges(dataBytes, 16776960);
        }
    }


    /**
     * Serves query events through the ReplyCallbackImpl that callback must be. A non-null reply
     * goes to onReply, and a null one makes the callback's port send status 29 for its frame. A
     * null callback returns before any work is done.
     */
    @Override
    public void onEvent(short event, byte[] data, Listener callback) {
        if(callback == null){
            return;
        }
        byte[] reply = null;
        switch (event){
            case 538: {
                // Returns whatever is stored under 538; fillGroup2 seeds that key as 0x21A with
                // two zero bytes. A missing value gives status 29.
                HashMap<Integer, byte[]> group = this.dataTable.get(16776960);
                if(group != null){
                    reply = group.get(538);
                }
                break;
            }
            case 528: {
                // Every byte of the event data is taken as a char to build the query string for
                // getCpuProcess.
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < data.length;i++){
                    builder.append((char)data[i]);
                }
                int logCount1 = LogUtil.logCount;
                HashMap<String, String> cpuProcess = MainService.getInstance().getCpuProcess(builder.toString());
                int totalMapCharLength = 0;
                Set<String> process_keys = cpuProcess.keySet();
                for (String key : process_keys) {
                    totalMapCharLength += key.getBytes().length;
                    totalMapCharLength += cpuProcess.get(key).getBytes().length;
                }
                // Layout: a count byte, then for each entry a key-length byte, the key, a
                // value-length byte and the value. For example, the single entry "a" → "12" gives
                // 1, 1, 'a', 2, '1', '2', which is 3 + 2×1 + 1 = 6 bytes. Both loops walk the same
                // unchanged map, so the sizing and the fill follow the same key order.
                int total_length = totalMapCharLength+cpuProcess.size()*2+1;
                byte[] process_list_bytes = new byte[total_length];
                int index2 = 0;
                process_list_bytes[index2++] = (byte)cpuProcess.size();
                Set<String> process_keys2 = cpuProcess.keySet();
                for (String key : process_keys2) {
                    byte[] key_bytes = key.getBytes();
                    process_list_bytes[index2++] = (byte)key_bytes.length;
                    System.arraycopy(key_bytes, 0, process_list_bytes, index2, key_bytes.length);
                    index2 += key_bytes.length;
                    byte[] value_bytes = cpuProcess.get(key).getBytes();
                    process_list_bytes[index2++] = (byte)value_bytes.length;
                    System.arraycopy(value_bytes, 0, process_list_bytes, index2, value_bytes.length);
                    index2 += value_bytes.length;
                }
                reply = process_list_bytes;
                break;
            }
            case 532: {
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < data.length;i++){
                    builder.append((char)data[i]);
                }
                int logCount2 = LogUtil.logCount;
                // A negative total is treated as failure and answered with status 29; otherwise
                // the reply is the 4-byte form of the total.
                int memoryTotal = MainService.getInstance().getMemoryTotal(builder.toString());
                if(memoryTotal >= 0){
                    reply = ByteUtils.intToBytes(memoryTotal);
                }
                break;
            }
            case 529: {
                int startIndex_ = 0;
                // The first byte must be zero and the rest is the file path; any other first byte
                // leaves reply null, giving status 29.
                if(data[startIndex_++] == 0x00){
                    StringBuilder builder = new StringBuilder();
                    for(int i = 1; i < data.length;i++){
                        builder.append((char)data[i]);
                    }
                    int logCount = LogUtil.logCount;
                    reply = MainService.getInstance().getZipFileCrc(builder.toString());
                }
                break;
            }
            case 530: {
                int startIndex_ = 0;
                // Same path layout as 529. The reply is one byte, 1 when the file exists and 0
                // when it does not.
                if(data[startIndex_++] == 0x00){
                    StringBuilder builder = new StringBuilder();
                    for(int i = 1; i < data.length;i++){
                        builder.append((char)data[i]);
                    }
                    int logCount = LogUtil.logCount;
                    boolean exists = MainService.getInstance().checkFile(builder.toString());
                    byte[] result = new byte[1];
                    if(exists){
                        result[0] = 1;
                    }else {
                        result[0] = 0;
                    }
                    reply = result;
                }
                break;
            }
            case 531: {
                // Layout: a zero byte, a name-length byte, the name, a value-length byte, then the
                // value. For example, 0, 3, 'a', 'b', 'c', 2, 'x', 'y' gives name "abc" and value
                // "xy".
                if(data[0] == 0x00){
                    byte nameByteLength = data[1];
                    StringBuilder builder = new StringBuilder();
                    for(int i = 0; i < nameByteLength;i++){
                        builder.append((char)data[i + 2]);
                    }
                    int logCount = LogUtil.logCount;
                    byte valueByteLength = data[nameByteLength + 2];
                    StringBuilder valueBuilder = new StringBuilder();
                    for(int i = 0; i < valueByteLength;i++){
                        valueBuilder.append((char)data[nameByteLength + 3 + i]);
                    }
                    int logCount1 = LogUtil.logCount;
                    List<String> filepathList = MainService.getInstance().getFilepathList(builder.toString(), valueBuilder.toString());
                    int totalMapCharLength = 0;
                    for (int i = 0; i < filepathList.size(); i++) {
                        totalMapCharLength += filepathList.get(i).getBytes().length;
                    }
                    // Reply layout: a zero byte, a count byte, then each path as a length byte
                    // followed by its bytes. For two paths of 5 and 7 bytes, that is 12 + 2 + 2 =
                    // 16 bytes. An empty list still replies 0, 0.
                    int total_length = totalMapCharLength+filepathList.size()+2;
                    byte[] bytes = new byte[total_length];
                    int index = 0;
                    bytes[index++] = (byte)0x00;
                    bytes[index++] = (byte)filepathList.size();
                    for (int i = 0; i < filepathList.size(); i++) {
                        byte[] filepathItem = filepathList.get(i).getBytes();
                        bytes[index++] = (byte)filepathItem.length;
                        System.arraycopy(filepathItem, 0, bytes, index, filepathItem.length);
                        index += filepathItem.length;
                    }
                    reply = bytes;
                }
                break;
            }
            default:
                break;
        }
        ReplyCallbackImpl reply_callback = (ReplyCallbackImpl) callback;
        if(reply != null){
            reply_callback.onReply(reply);
        }else{
            reply_callback.port.sendBytes(ByteUtils.shortToBytes((short) 29), reply_callback.frame);
        }
    }

    /**
     * Adds ids 1133 and 1567, both mapped to 16776960, on every call; repeated calls rewrite the
     * same entries.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        flagTable.put(1133, 16776960);
        flagTable.put(1567, 16776960);
        return flagTable;
    }

    @Override
    public CommandEntry getResponse(int id, int cmd) {
        return null;
    }

    /**
     * Looks an id up in flagTable, which getIdMap fills; an id it has not added gives null.
     */
    @Override
    public Integer getFlag(int id) {
        return flagTable.get(id);
    }

    /**
     * This device reports no primary id.
     */
    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public void onConnectChanged(int id, int state, boolean connected) {

    }

    /**
     * Clearing the static instance makes the next getInstance build a fresh object with empty
     * buffers and unset peer times.
     */
    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * Seeds group 0 with zero-filled slots whose sizes set how many bytes each id holds, covering
     * ids 256–294 and 0x127–0x12E (295–302). Ids 295–297 get live text instead of zeros.
     */
    @Override
    public void fillGroup0(int typeId, HashMap<Integer, byte[]> commandTableGroup) {
        commandTableGroup.put(256,new byte[]{});
        commandTableGroup.put(257,new byte[2]);
        commandTableGroup.put(258,new byte[4]);
        commandTableGroup.put(259,new byte[2]);
        for (int i = 260; i <= 262; i++) {
            commandTableGroup.put(i,new byte[1]);
        }
        commandTableGroup.put(263,new byte[30]);
        commandTableGroup.put(264,new byte[2]);
        for (int i = 265; i <= 268; i++) {
            commandTableGroup.put(i,new byte[1]);
        }
        commandTableGroup.put(269,new byte[1]);
        commandTableGroup.put(270,new byte[2]);
        commandTableGroup.put(271,new byte[1]);
        commandTableGroup.put(272,new byte[12]);
        commandTableGroup.put(273,new byte[11]);
        for (int i = 274; i <= 276; i++) {
            commandTableGroup.put(i,new byte[1]);
        }
        for (int i = 277; i <= 280; i++) {
            commandTableGroup.put(i,new byte[4]);
        }
        commandTableGroup.put(281,new byte[1]);
        commandTableGroup.put(282,new byte[1]);
        commandTableGroup.put(283,new byte[6]);
        commandTableGroup.put(284,new byte[1]);
        commandTableGroup.put(285,new byte[7]);
        for (int i = 286; i <= 287; i++) {
            commandTableGroup.put(i,new byte[1]);
        }
        commandTableGroup.put(288,new byte[5]);
        commandTableGroup.put(289,new byte[1]);
        commandTableGroup.put(290,new byte[2]);
        for (int i = 291; i <= 294; i++) {
            commandTableGroup.put(i,new byte[1]);
        }
        // Each text goes into a fixed 30-byte field: a 40-byte name keeps its first 30 bytes, and
        // a 10-byte one is followed by 20 zero bytes.
        String version = MainService.getInstance().getKernelVersion();
        int logCount = LogUtil.logCount;
        byte[] versionBytes = version.getBytes();
        byte[] versionField = new byte[30];
        System.arraycopy(versionBytes,0,versionField,0,Math.min(versionBytes.length,30));
        commandTableGroup.put(0x127,versionField);

        byte[] productNameBytes = MainService.getInstance().getProductName().getBytes();
        byte[] productNameField = new byte[30];
        System.arraycopy(productNameBytes,0,productNameField,0,Math.min(productNameBytes.length,30));
        commandTableGroup.put(0x128,productNameField);

        byte[] androidVersionBytes = MainService.getInstance().getAndroidVersion().getBytes();
        byte[] androidVersionField = new byte[30];
        System.arraycopy(androidVersionBytes,0,androidVersionField,0,Math.min(androidVersionBytes.length,30));
        commandTableGroup.put(0x129,androidVersionField);

        commandTableGroup.put(0x12A,new byte[1]);
        commandTableGroup.put(0x12B,new byte[1]);

        commandTableGroup.put(0x12C,new byte[30]);
        commandTableGroup.put(0x12D,ByteUtils.shortToBytes((short) 1445));
        commandTableGroup.put(0x12E,new byte[20]);
    }

    @Override
    public void fillGroup1(int groupId, HashMap<Integer, byte[]> commandTableGroup) {

    }

    /**
     * Seeds the settings group with default values for the ids that buildPacket's 0–255 branch and
     * onEvent read or overwrite. Several come from live sources: the serial file, the version
     * files written by cases 38–40, brightness, screen timeout, USB mode, frame size and line
     * state.
     */
    @Override
    public void fillGroup2(int typeId, HashMap<Integer, byte[]> commandTableGroup) {
        commandTableGroup.put(0,new byte[20]);
        commandTableGroup.put(2,new byte[4]); // 系统时间
        commandTableGroup.put(10,new byte[2]);
        commandTableGroup.put(11,new byte[41]);
        commandTableGroup.put(12,new byte[4]);
        commandTableGroup.put(13,new byte[2]);
        commandTableGroup.put(15,new byte[30]);
        commandTableGroup.put(16,new byte[30]);
        // When the serial file has text, ids 15 and 16 are replaced by one shared 30-byte array
        // holding its first 30 bytes. Otherwise both keep their separate zero fields.
        String serial = readFile(System.getProperty("mid.private", "/private") + "/serialsFile");
        LogUtil.logInfo("SYSTEM", "addSetData-serial:"+serial);
        if(TextUtils.isEmpty(serial)){

        }else {
            byte[] value = serial.getBytes();
            byte[] bytes = new byte[30];
            System.arraycopy(value,0,bytes,0,Math.min(value.length,30));
            commandTableGroup.put(15,bytes);
            commandTableGroup.put(16,bytes);
        }
        commandTableGroup.put(22,new byte[4]);
        commandTableGroup.put(23,new byte[2]);
        commandTableGroup.put(24,new byte[2]);
        commandTableGroup.put(25,new byte[2]);
        commandTableGroup.put(26,new byte[2]);
        commandTableGroup.put(27,new byte[]{0x00,0x01});
        commandTableGroup.put(28,new byte[]{0x00,0x01});
        commandTableGroup.put(29,new byte[30]);
        // A 41-byte field holding "user" at position 0, '&' at position 20, and four digit bytes
        // from position 21; the copy length is the 4 bytes of "user", which matches the four
        // digits.
        byte[] postpone_installation = new byte[41];
        byte[] postponedPackageName = "user".getBytes();
        // Math.random()*9+1 lies in [1, 10), so the int is between 1000 and 9999 and always has
        // four digits.
        byte[] postponedInstallTime = ("" + (int)((Math.random()*9+1)*1000)).getBytes();
        System.arraycopy(postponedPackageName, 0, postpone_installation, 0, postponedPackageName.length);
        postpone_installation[20] = '&';
        System.arraycopy(postponedInstallTime, 0, postpone_installation, 21, postponedPackageName.length);
        commandTableGroup.put(30,postpone_installation);
        commandTableGroup.put(31,new byte[1]);
        commandTableGroup.put(32,new byte[1]);
        commandTableGroup.put(33,new byte[1]);
        commandTableGroup.put(34,new byte[3]);
        commandTableGroup.put(35,new byte[]{30}); // 心跳超时默认30
        commandTableGroup.put(36,ByteUtils.intToBytes(0x46A));
        commandTableGroup.put(37,new byte[4]);
        // Reads the files buildPacket cases 38–40 write. A text that is empty or longer than 30
        // bytes leaves the field all zeros rather than being cut short.
        String application = System.getProperty("mid.private", GlobalState.state==1?"/mnt/private":"/private") + "/application";
        String app_version = readFile(application);
        LogUtil.logInfo("SYSTEM", "getAppVersion-version:"+app_version);
        byte[] appVersionField = new byte[30];
        if(!TextUtils.isEmpty(app_version)&&app_version.getBytes().length<=30){
            System.arraycopy(app_version.getBytes(),0,appVersionField,0,app_version.getBytes().length);
        }
        commandTableGroup.put(38,appVersionField); // 安装包版本
        String animation = System.getProperty("mid.private", GlobalState.state==1?"/mnt/private":"/private") + "/bootanimation";
        String animationVersion = readFile(animation);
        LogUtil.logInfo("SYSTEM", "getAnimationVersion-version:"+animationVersion);
        byte[] animationVersionField = new byte[30];
        if(!TextUtils.isEmpty(animationVersion)&&animationVersion.getBytes().length<=30){
            System.arraycopy(animationVersion.getBytes(),0,animationVersionField,0,animationVersion.getBytes().length);
        }
        commandTableGroup.put(39,animationVersionField); // 开机动画版本
        String logo = System.getProperty("mid.private", GlobalState.state==1?"/mnt/private":"/private") + "/bootlogo";
        String logoVersion = readFile(logo);
        LogUtil.logInfo("SYSTEM", "getLogoVersion-version:"+logoVersion);
        byte[] logoVersionField = new byte[30];
        if(!TextUtils.isEmpty(logoVersion)&&logoVersion.getBytes().length<=30){
            System.arraycopy(logoVersion.getBytes(),0,logoVersionField,0,logoVersion.getBytes().length);
        }
        commandTableGroup.put(40,logoVersionField); // 开机logo版本
        commandTableGroup.put(41,new byte[1]);

        // The path is right-aligned in 50 bytes: the 29-byte default
        // "/storage/emulated/0/Download/" is preceded by 21 zero bytes. A path longer than 50
        // bytes cannot fit the offset.
        String path = System.getProperty("mid.download", GlobalState.state==1?"/storage/emulated/0/Download/":"/storage/sdcard/Download/");
        byte[] path_bytes = path.getBytes();
        byte[] path_buffer = new byte[50];
        System.arraycopy(path_bytes, 0, path_buffer, 50-path_bytes.length, path_bytes.length);
        commandTableGroup.put(42,path_buffer); // 下载路径，右对齐
        commandTableGroup.put(43,ByteUtils.shortToBytes((short) MainService.getInstance().getSystemBrightness())); // 亮度
        commandTableGroup.put(44,new byte[]{(byte) MainService.getInstance().getSystemBrightnessMode()}); // 亮度模式
        commandTableGroup.put(45,new byte[1]); // 媒体扫描
        commandTableGroup.put(46,new byte[4]);
        commandTableGroup.put(47,new byte[4]);
        commandTableGroup.put(48,new byte[1]);
        commandTableGroup.put(49,new byte[1]);
        commandTableGroup.put(50,new byte[2]);
        commandTableGroup.put(51,new byte[1]);
        commandTableGroup.put(52,new byte[2]);

        // Stored as a code, so the current system setting is read and encoded with toTimeoutCode;
        // a missing setting counts as 30000 ms, code 2.
        int screenTimeout = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        byte timeoutCode = toTimeoutCode(screenTimeout);
        commandTableGroup.put(53,new byte[]{ timeoutCode }); // 待机超时
        commandTableGroup.put(54,new byte[]{(byte) getUsbMode()}); // usb模式
        commandTableGroup.put(0x37,new byte[]{(byte) DeviceTables.frameSize}); // 通信传输帧大小
        commandTableGroup.put(0x38,new byte[]{(byte) (MainService.getInstance().isPa12High()?0x01:0x00)}); // pa12

        // 0x21A is 538, the key that onEvent case 538 reads back.
        commandTableGroup.put(0xAABB,new byte[1]);
        commandTableGroup.put(0xFF,new byte[2]);
        commandTableGroup.put(0x21A,new byte[2]);
    }

    /**
     * An empty read or "usb_host" gives 0 and "usb_device" gives 1; any other text also gives 0.
     */
    public final int getUsbMode(){
        String mode = FileUtil.readFile("");
        if(mode.isEmpty() || "usb_host".equals(mode)){
            return 0;
        }else if("usb_device".equals(mode)){
            return 1;
        }
        return 0;
    }

    @Override
    public void fillGroup3(int groupId, HashMap<Integer, byte[]> commandTableGroup) {

    }

    /**
     * Builds the map from command id to group id that buildPacket unboxes for every frame. Ids
     * without an entry, such as 42 or 519–532, cannot pass that lookup. For ids that start a peer
     * request, the group is also the ControlTask code that sendData later completes.
     */
    @Override
    public void cacheGroup4(int groupId) {
        // 指令ID -> 指令组ID
        HashMap<Integer,Integer> commandTableGroup = new HashMap<>();
        commandTableGroup.put(0,0);
        commandTableGroup.put(2,2);
        commandTableGroup.put(10,10);
        commandTableGroup.put(11,11);
        commandTableGroup.put(12,12);
        commandTableGroup.put(13,13);
        commandTableGroup.put(15,15);
        commandTableGroup.put(16,16);
        commandTableGroup.put(22,22);
        commandTableGroup.put(23,23);
        commandTableGroup.put(24,24);
        commandTableGroup.put(25,25);
        commandTableGroup.put(26,26);
        commandTableGroup.put(27,27);
        commandTableGroup.put(28,28);
        commandTableGroup.put(29,29);
        commandTableGroup.put(30,30);
        commandTableGroup.put(31,31);
        commandTableGroup.put(32,32);
        // 33 maps to 130 but buildPacket uses its own codes for 33; 34 maps to 138, and 513–518
        // map to codes 131–136, the values that sendData matches in its status and transfer
        // frames.
        commandTableGroup.put(33,130);
        commandTableGroup.put(34,138);
        commandTableGroup.put(35,35);
        commandTableGroup.put(36,36);
        commandTableGroup.put(37,37);
        commandTableGroup.put(38,38);
        commandTableGroup.put(39,39);
        commandTableGroup.put(40,40);
        commandTableGroup.put(41,41);
        commandTableGroup.put(43,43);
        commandTableGroup.put(44,44);
        commandTableGroup.put(45,45);
        commandTableGroup.put(46,46);
        commandTableGroup.put(47,47);
        commandTableGroup.put(48,48);
        commandTableGroup.put(49,49);
        commandTableGroup.put(50,50);
        commandTableGroup.put(51,51);
        commandTableGroup.put(52,52);
        commandTableGroup.put(53,53);
        commandTableGroup.put(54,54);
        commandTableGroup.put(55,55);
        commandTableGroup.put(56,56);
        commandTableGroup.put(0xAABB,0xAABB);
        commandTableGroup.put(255,255);
        commandTableGroup.put(513,132);
        commandTableGroup.put(514,134);
        commandTableGroup.put(515,132);
        commandTableGroup.put(516,131);
        commandTableGroup.put(517,134);
        commandTableGroup.put(518,136);

        commandTableGroup.put(533,533);
        commandTableGroup.put(534,534);
        commandTableGroup.put(535,535);
        commandTableGroup.put(536,536);
        commandTableGroup.put(537,537);

        commandTableGroup.put(0xf000,0xf000);
        commandTableGroup.put(0xf100,0xf100);
        commandTableGroup.put(0xf200,0xf200);
        commandTableGroup.put(0xf300,0xf300);
        commandTableGroup.put(0x1001,0x1001);
        commandTableGroup.put(0x1002,0x1002);
        commandTableGroup.put(0x1003,0x1003);
        commandTableGroup.put(0x1004,0x1004);
        commandTableGroup.put(0x1005,0x1005);
        commandTableGroup.put(0x1006,0x1006);
        commandTableGroup.put(0x1007,0x1007);
        commandTableGroup.put(0x1008,0x1008);
        commandTableGroup.put(0x1009,0x1009);
        commandTableGroup.put(0x100A,0x100A);
        commandTableGroup.put(0x100B,0x100B);
        commandTableGroup.put(0x100C,0x100C);
        commandTableGroup.put(0x100D,0x100D);
        commandTableGroup.put(0x100E,0x100E);
        commandTableGroup.put(0x100F,0x100F);
        commandTableGroup.put(0x1010,0x1010);
        commandTableGroup.put(0x1011,0x1011);
        this.versionTable.put(groupId,commandTableGroup);
    }

    /**
     * Parses frames coming back from the peer when type is 0; other types are ignored. data[0]
     * selects the frame kind: 16 is a status or transfer header, 17 a chunk for a type 16
     * transfer, 18 a status or upload header, and 19 an upload chunk. Headers set currentCmd and
     * allocate a buffer from a 2-byte length, and chunks fill it until the last sequence completes
     * the pending request.
     */
    @Override
    public void sendData(int type, int sourceId, int flag, byte[] data) {
        if (type == 0) {
            switch (data[0]) {
                case 16: {
                    short cmd = ByteUtils.bytesToShort(new byte[]{data[1], data[2]});
                    // Commands 129, 130, 134, 136 and 138 are plain status replies handled below.
                    // The others are transfer headers (131, 133, 135) or a single-byte result
                    // (137).
                    if (cmd != 129 && cmd != 130 && cmd != 134 && cmd != 138 && cmd != 136) {
                        if (cmd == 131) {
                            this.currentCmd = cmd;
                            // The header's bytes from position 5 fill the start of the buffer; the
                            // chunk formula in case 17 implies the first three bytes come from
                            // here. A length of 0 completes at once with 0, 0 and resets data id
                            // 285 to seven zero bytes.
                            short length = ByteUtils.bytesToShort(new byte[]{data[3], data[4]});
                            this.downloadBuffer = new byte[length];
                            if (length != 0) {
                                for (int i = 5; i < data.length; i++) {
                                    this.downloadBuffer[i - 5] = data[i];
                                }
                                break;
                            }
                            setData(16776960, 285, new byte[7]);
                            completeRequest(cmd, new byte[]{0, 0});
                            break;
                        }
                        // A zero length reports an empty result under 513 at once. Otherwise the
                        // reply waits for type 17 chunks.
                        if (cmd == 133) {
                            this.currentCmd = cmd;
                            short length = ByteUtils.bytesToShort(new byte[]{data[3], data[4]});
                            if (length != 0) {
                                this.configBuffer = new byte[length];
                                for (int i = 5; i < data.length; i++) {
                                    this.configBuffer[i - 5] = data[i];
                                }
                                break;
                            }
                            this.configBuffer = new byte[0];
                            sendTaskResult((short) 513, this.currentCmd, this.configBuffer);
                            break;
                        }
                        if (cmd == 135) {
                            this.currentCmd = cmd;
                            short length = ByteUtils.bytesToShort(new byte[]{data[3], data[4]});
                            if (length != 0) {
                                this.scriptBuffer = new byte[length];
                                for (int i = 5; i < data.length; i++) {
                                    this.scriptBuffer[i - 5] = data[i];
                                }
                                break;
                            }
                            this.scriptBuffer = new byte[0];
                            int resultCmd;
                            // The empty result is reported only when pendingSubCmd is 519 or 520,
                            // under that same id; otherwise it is dropped.
                            if (pendingSubCmd == 519) {
                                resultCmd = 519;
                            } else if (pendingSubCmd == 520) {
                                resultCmd = 520;
                            } else {
                                break;
                            }
                            sendTaskResult((short) resultCmd, this.currentCmd, this.scriptBuffer);
                            break;
                        }
                        // The single byte at position 5 is reported as the result for read id 284
                        // and completes the task that onPacketReceived 284 registered under 137.
                        if (cmd == 137) {
                            int logCount = LogUtil.logCount;
                            sendTaskResult((short) 284, 137, new byte[]{data[5]});
                        }
                        break;
                    }
                    // Byte 5 is the peer status: 0 completes the request with 0, 0, and any other
                    // value with 1 followed by that status.
                    byte status = data[5];
                    if (status != 0) {
                        completeRequest(cmd, new byte[]{1, status});
                    } else {
                        completeRequest(cmd, new byte[]{0, 0});
                    }
                    // Only command 130 continues past this test.
                    if (cmd == 129 || cmd != 130) {
                        break;
                    }
                    int logCount = LogUtil.logCount;
                    // After a 130 reply, data id 284 is set to 0xFF, skipping the write when it
                    // already holds that byte, and 285 goes back to seven zero bytes.
                    byte[] current = getData(16776960, 284);
                    if (current != null && -1 != current[0]) {
                        setData(16776960, 284, new byte[]{-1});
                    }
                    setData(16776960, 285, new byte[7]);
                    break;
                }
                case 17: {
                    // Chunk n covers buffer positions 6n+3 to 6n+8, after the three bytes the
                    // header carried, and bytes past the buffer's end are dropped. For a 20-byte
                    // buffer, chunk 0 fills 3–8, chunk 1 fills 9–14, and chunk 2 fills 15–19.
                    // Completion depends only on the current chunk's sequence number.
                    int cmd = this.currentCmd;
                    // 分段数据：偏移 = 序号 * 6 + 3
                    if (cmd == 131 && this.downloadBuffer != null) {
                        for (int i = 2; i < data.length; i++) {
                            int offset = (data[1] & 0xff) * 6 + 3;
                            int index = i - 2;
                            byte[] buffer = this.downloadBuffer;
                            if (offset + index >= buffer.length) {
                                break;
                            }
                            buffer[offset + index] = data[i];
                        }
                        // The transfer completes when (n+1)*6+3 reaches the buffer length: for 20
                        // bytes, chunk 1 gives 15 and waits, while chunk 2 gives 21 and completes.
                        int end = ((data[1] & 0xff) + 1) * 6 + 3;
                        byte[] buffer = this.downloadBuffer;
                        if (end >= buffer.length) {
                            // Only a 7-byte download is also stored under data id 285, matching
                            // that slot's size in fillGroup0.
                            if (buffer.length == 7) {
                                setData(16776960, 285, buffer);
                            }
                            completeRequest(this.currentCmd, new byte[]{0, 0});
                        }
                        break;
                    }
                    if (cmd == 133 && this.configBuffer != null) {
                        for (int i = 2; i < data.length; i++) {
                            int offset = (data[1] & 0xff) * 6 + 3;
                            int index = i - 2;
                            byte[] buffer = this.configBuffer;
                            if (offset + index >= buffer.length) {
                                break;
                            }
                            buffer[offset + index] = data[i];
                        }
                        int end = ((data[1] & 0xff) + 1) * 6 + 3;
                        byte[] buffer = this.configBuffer;
                        if (end >= buffer.length) {
                            sendTaskResult((short) 513, this.currentCmd, buffer);
                        }
                        break;
                    }
                    if (cmd == 135 && this.scriptBuffer != null) {
                        for (int i = 2; i < data.length; i++) {
                            int offset = (data[1] & 0xff) * 6 + 3;
                            int index = i - 2;
                            byte[] buffer = this.scriptBuffer;
                            if (offset + index >= buffer.length) {
                                break;
                            }
                            buffer[offset + index] = data[i];
                        }
                        int end = ((data[1] & 0xff) + 1) * 6 + 3;
                        byte[] buffer = this.scriptBuffer;
                        if (end >= buffer.length) {
                            int resultCmd;
                            if (pendingSubCmd == 519) {
                                resultCmd = 519;
                            } else if (pendingSubCmd == 520) {
                                resultCmd = 520;
                            } else {
                                break;
                            }
                            sendTaskResult((short) resultCmd, this.currentCmd, buffer);
                        }
                    }
                    break;
                }
                case 18: {
                    // Unlike case 16, currentCmd changes here for every command. Once any type 18
                    // frame arrives, chunks that belong to an earlier transfer no longer match.
                    short cmd = ByteUtils.bytesToShort(new byte[]{data[1], data[2]});
                    this.currentCmd = cmd;
                    if (cmd == 131) {
                        // Same header rule as the download path, but into uploadBuffer, which type
                        // 19 chunks then fill. A zero length clears the buffer and completes at
                        // once.
                        short length = ByteUtils.bytesToShort(new byte[]{data[3], data[4]});
                        if (length != 0) {
                            this.uploadBuffer = new byte[length];
                            for (int i = 5; i < data.length; i++) {
                                this.uploadBuffer[i - 5] = data[i];
                            }
                            break;
                        }
                        this.uploadBuffer = null;
                        completeRequest(this.currentCmd, new byte[]{0, 0});
                        break;
                    }
                    if (cmd == 132) {
                        // 132 and 134 are status replies: byte 5 equal to zero completes with 0,
                        // 0, and any other value with 1 followed by the byte.
                        if (data[5] == 0) {
                            completeRequest(cmd, new byte[]{0, 0});
                            break;
                        }
                        completeRequest(cmd, new byte[]{1, data[5]});
                        break;
                    }
                    if (cmd == 134) {
                        if (data[5] == 0) {
                            completeRequest(cmd, new byte[]{0, 0});
                            break;
                        }
                        completeRequest(cmd, new byte[]{1, data[5]});
                    }
                    break;
                }
                case 19:
                    // Same chunk arithmetic as case 17, filling uploadBuffer. These chunks are
                    // only accepted while currentCmd is 131.
                    if (this.currentCmd == 131) {
                        for (int i = 2; i < data.length; i++) {
                            int offset = (data[1] & 0xff) * 6 + 3;
                            int index = i - 2;
                            byte[] buffer = this.uploadBuffer;
                            if (offset + index >= buffer.length) {
                                break;
                            }
                            buffer[offset + index] = data[i];
                        }
                        if (((data[1] & 0xff) + 1) * 6 + 3 >= this.uploadBuffer.length) {
                            completeRequest(this.currentCmd, new byte[]{0, 0});
                            int logCount = LogUtil.logCount;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Serves read requests keyed by the range's start offset. Some reply at once from MainService
     * or MediaManager. 284, 513, 519 and 520 instead register a ControlTask and ask the active
     * channel, and their answer arrives through sendData. Any other offset gets no reply.
     */
    @Override
    public void onPacketReceived(BasePort port, PositionRange positionRange, Frame srcFrame){
        int start = positionRange.getStartOffset();
        short sub_cmd = (short) start;
        switch (sub_cmd){
            // The reply is inverted: a high line answers 0 and a low line answers 1. 294 below
            // answers 1 when the backlight is on.
            case 293:
                if(MainService.getInstance().isGpioHigh()){
                    replyWithBytes(port,positionRange,srcFrame,new byte[]{0});
                }else {
                    replyWithBytes(port,positionRange,srcFrame,new byte[]{1});
                }
                break;
            case 294:
                if(MainService.getInstance().isLcdBacklightOn()){
                    replyWithBytes(port,positionRange,srcFrame,new byte[]{1});
                }else {
                    replyWithBytes(port,positionRange,srcFrame,new byte[]{0});
                }
                break;
            case 284: {
                // Needs an active channel and answers 16 without one. Task 137 is completed when
                // sendData receives the single-byte 137 result and reports it under 284.
                int portId = MainService.getInstance().getActiveChannelId();
                if(portId == 0){
                    writeTo(port, ByteUtils.shortToBytes((short) 16), srcFrame);
                    return;
                }
                addControlTask(port, srcFrame, 137);
                sendCommand(new byte[]{}, new byte[]{}, portId);
                int logCount = LogUtil.logCount;
                break;
            }
            case 299:
                replyWithBytes(port,positionRange,srcFrame,new byte[]{(byte) MainService.getInstance().getBatteryLevel()});
                break;
            case 513: {
                // Task 133 is completed by sendData once configBuffer is full, and the result is
                // reported under 513.
                int portId = MainService.getInstance().getActiveChannelId();
                if(portId == 0){
                    writeTo(port, ByteUtils.shortToBytes((short) 16), srcFrame);
                    return;
                }
                addControlTask(port, srcFrame, 133);
                sendCommand(new byte[]{}, new byte[]{}, portId);
                int logCount = LogUtil.logCount;
                break;
            }
            case 516:
                // Replies with the last completed or partly filled upload buffer; when it is null,
                // no reply is sent.
                if(uploadBuffer != null){
                    replyWithBytes(port,positionRange,srcFrame,uploadBuffer);
                }
                break;
            case 519:
            case 520: {
                int portId = MainService.getInstance().getActiveChannelId();
                if(portId == 0){
                    writeTo(port, ByteUtils.shortToBytes((short) 16), srcFrame);
                    return;
                }
                addControlTask(port, srcFrame, 135);
                byte[] mode;
                // pendingSubCmd is set before sending so that sendData, which sees only cmd 135,
                // can report the script under the right id. 519 sends mode byte 1 and 520 sends
                // mode byte 2.
                if(sub_cmd == 519){
                    pendingSubCmd = 519;
                    mode = new byte[]{1};
                }else {
                    pendingSubCmd = 520;
                    mode = new byte[]{2};
                }
                int logCount = LogUtil.logCount;
                sendCommand(mode, new byte[]{}, portId);
                break;
            }
            case 521: {
                // Layout: a count byte, then each queued byte in order; an empty list replies with
                // the single byte 0.
                List<Byte> commandList = this.pendingBytes;
                byte[] byteArray = new byte[commandList.size() + 1];
                byteArray[0] = (byte) commandList.size();
                for (int i = 0; i < commandList.size(); i++) {
                    byteArray[i+1] = commandList.get(i).byteValue();
                }
                replyWithBytes(port,positionRange,srcFrame,byteArray);
                break;
            }
            case 522: {// 获取输入法列表
                // Layout: a count byte, then each name as a length byte followed by its bytes. For
                // example, names "ab" and "cde" give 2, 2, 'a', 'b', 3, 'c', 'd', 'e', which is 5
                // + 2 + 1 = 8 bytes. A null list replies with null.
                String[] strings = MainService.getInstance().getInputMethodList2();
                if(strings != null){
                    int totalMapCharLength = 0;
                    for(int i = 0; i < strings.length;i++){
                        totalMapCharLength += strings[i].length();
                    }
                    int total_length = totalMapCharLength+strings.length*1+1;
                    byte[] process_list_bytes = new byte[total_length];
                    int index2 = 0;
                    process_list_bytes[index2++] = (byte)strings.length;
                    for(int i = 0; i < strings.length;i++){
                        process_list_bytes[index2++] = (byte)strings[i].length();
                        byte[] key_bytes = strings[i].getBytes();
                        System.arraycopy(key_bytes, 0, process_list_bytes, index2, key_bytes.length);
                        index2 += key_bytes.length;
                    }
                    replyWithBytes(port,positionRange,srcFrame,process_list_bytes);
                }else {
                    replyWithBytes(port,positionRange,srcFrame,null);
                }
                break;
            }
            case 523: {
                // Same count-and-length layout as 522, built from the volume map's keys. An empty
                // map replies with null.
                Map<String,ItemInfo> volumes = MediaManager.getInstance().volumList;
                if(volumes.keySet().size() > 0){
                    int totalMapCharLength = 0;
                    for (String key : volumes.keySet()) {
                        totalMapCharLength += key.length();
                    }
                    int total_length = volumes.keySet().size()+totalMapCharLength+1;
                    byte[] process_list_bytes = new byte[total_length];
                    int index2 = 0;
                    process_list_bytes[index2++] = (byte)volumes.keySet().size();
                    for (String key : volumes.keySet()) {
                        process_list_bytes[index2++] = (byte)key.length();
                        byte[] key_bytes = key.getBytes();
                        System.arraycopy(key_bytes, 0, process_list_bytes, index2, key_bytes.length);
                        index2 += key_bytes.length;
                    }
                    replyWithBytes(port,positionRange,srcFrame,process_list_bytes);
                }else {
                    replyWithBytes(port,positionRange,srcFrame,null);
                }
                break;
            }
            case 524: {// 获取默认输入法
                // A single length byte followed by the package name bytes, so an empty name
                // replies with just 0.
                byte[] default_input_key = MainService.getInstance().getDefaultInputMethodPkgName().getBytes();
                byte[] reply_bytes = new byte[1 + default_input_key.length];
                reply_bytes[0] = (byte) default_input_key.length;
                System.arraycopy(default_input_key, 0, reply_bytes, 1, default_input_key.length);
                replyWithBytes(port, positionRange, srcFrame, reply_bytes);
                break;
            }
            case 525: {
                // A single length byte followed by the battery text bytes.
                String batteryInfo = MainService.getInstance().getBatteryInfo();
                byte[] batteryResult = batteryInfo.getBytes();
                byte[] batteryReply = new byte[1+batteryResult.length];
                batteryReply[0] = (byte)batteryResult.length;
                System.arraycopy(batteryResult, 0, batteryReply, 1, batteryResult.length);
                replyWithBytes(port,positionRange,srcFrame,batteryReply);
                break;
            }
            case 526: {
                // Same count-and-length layout as 522 for the storage list; an empty list replies
                // with null.
                List<String> list_data = MainService.getInstance().getExternalStorageList();
                if(list_data.size() > 0){
                    int totalMapCharLength = 0;
                    for(int i = 0; i < list_data.size();i++){
                        totalMapCharLength += list_data.get(i).length();
                    }
                    int total_length = totalMapCharLength+list_data.size()*1+1;
                    byte[] process_list_bytes = new byte[total_length];
                    int index2 = 0;
                    process_list_bytes[index2++] = (byte)list_data.size();
                    for(int i = 0; i < list_data.size();i++){
                        process_list_bytes[index2++] = (byte)list_data.get(i).length();
                        byte[] key_bytes = list_data.get(i).getBytes();
                        System.arraycopy(key_bytes, 0, process_list_bytes, index2, key_bytes.length);
                        index2 += key_bytes.length;
                    }
                    replyWithBytes(port,positionRange,srcFrame,process_list_bytes);
                }else {
                    replyWithBytes(port,positionRange,srcFrame,null);
                }
                break;
            }
            case 527: {
                // A single length byte followed by the text bytes.
                String emmcLife = MainService.getInstance().getEmmcLife();
                byte[] emmcLifeBytes = emmcLife.getBytes();
                byte[] emmcLifeReply = new byte[1+emmcLifeBytes.length];
                emmcLifeReply[0] = (byte)emmcLifeBytes.length;
                System.arraycopy(emmcLifeBytes, 0, emmcLifeReply, 1, emmcLifeBytes.length);
                replyWithBytes(port,positionRange,srcFrame,emmcLifeReply);
                break;
            }
            case 540: {
                // Layout: a count byte, then per volume a card flag (1 or 0), a path-length byte
                // and the path. One card volume at "/mnt/usb" gives 1, 1, 8 and the 8 path bytes,
                // which is 8 + 2 + 1 = 11 bytes. An empty map replies with null.
                List<ItemInfo> infoArrayList = new ArrayList<>();
                Map<String,ItemInfo> infoArrayMap = MediaManager.getInstance().volumList;
                Set<String> keys = infoArrayMap.keySet();
                for (String key : keys) {
                    ItemInfo itemInfo = infoArrayMap.get(key);
                    infoArrayList.add(itemInfo);
                }
                if(infoArrayList.size() > 0){
                    int totalMapCharLength = 0;
                    for(int i = 0; i < infoArrayList.size();i++){
                        totalMapCharLength += infoArrayList.get(i).path.length();
                    }
                    int total_length = totalMapCharLength+infoArrayList.size()*2+1;
                    byte[] process_list_bytes = new byte[total_length];
                    int index2 = 0;
                    process_list_bytes[index2++] = (byte)infoArrayList.size();
                    for(int i = 0; i < infoArrayList.size();i++){
                        if(infoArrayList.get(i).card){
                            process_list_bytes[index2++] = (byte)1;
                        }else {
                            process_list_bytes[index2++] = (byte)0;
                        }
                        process_list_bytes[index2++] = (byte)infoArrayList.get(i).path.length();
                        byte[] key_bytes = infoArrayList.get(i).path.getBytes();
                        System.arraycopy(key_bytes, 0, process_list_bytes, index2, key_bytes.length);
                        index2 += key_bytes.length;
                    }
                    replyWithBytes(port,positionRange,srcFrame,process_list_bytes);
                }else {
                    replyWithBytes(port,positionRange,srcFrame,null);
                }
                break;
            }
            default:
                break;
        }
    }
}
