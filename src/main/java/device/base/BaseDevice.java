/*
 * Base class for a device: it keeps a per-group table of id-to-bytes values, fills it through
 * subclass hooks and reports whitelisted value changes to MainService. Commands go out to ports
 * either as raw CAN frames or as checksummed, encoded 16-byte segments. A request that expects an
 * answer becomes a ControlTask that scheduleTimeout stores and times out after 5 seconds on an
 * Android Handler. completeRequest, reached from the ack methods, answers and cancels that task
 * first if the reply arrives in time. Connection state is one more byte in the same table, read by
 * isConnected and written through setConnectFlag.
 */
package device.base;

import app.device.CommandPort;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.protocol.DataFrame;
import app.protocol.PositionRange;
import app.protocol.ResultEntry;
import app.protocol2.Frame;
import app.support.LogUtil;
import app.firmware.DBManager;
import app.ixrotro.CanPort;
import app.ixrotro.DataBasePort;
import app.ixrotro.SocketCanPort;
import app.util.ByteUtils;
import app.util.Checksum;
import can.CanFrame;
import can.FrameEncoder;
import app.packet.DataPacket;
import command.CommandEntry;
import app.task.ControlTask;
import storage.DbWriteTask;
import command.ItemDefinition;
import command.ItemRegistry;
import raldenia.QueryResponse;
import device.codes.DeviceTables;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mibebex.mid.service.MainService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseDevice {
    /**
     * Callback that receives a reply byte array; it is passed to onEvent, whose default body
     * ignores it.
     */
    public interface Listener {
        void onReply(byte[] result);
    }

    /**
     * The size fields of these windows become the timeout field of queued entries: windowSmall for
     * forwarded commands, windowLarge for sendWithTimeout.
     */
    public SlidingWindow windowSmall = new SlidingWindow(0, 20);
    public SlidingWindow windowLarge = new SlidingWindow(0, 300);

    /**
     * Maps a group key to its id-to-value map. fillCache creates and fills a group's inner map,
     * and getData, isConnected and sendChanges read it. setData and putData only write into groups
     * that already exist.
     */
    public HashMap<Integer, HashMap<Integer, byte[]>> dataTable = new HashMap<>();
    public HashMap<Integer, HashMap<Integer, Integer>> versionTable = new HashMap<>();
    public HashMap<Integer, Integer> flagTable = new HashMap<>();
    /**
     * Scratch map that every fillCache call reuses and clears first, so fills must not run
     * concurrently.
     */
    private HashMap<Integer, byte[]> tempBuffer = new HashMap<>();

    /**
     * Requests awaiting a reply, keyed by the int formed from the request context's header bytes.
     * scheduleTimeout fills it; completeRequest or the timeout message drains it.
     */
    public ConcurrentHashMap<Integer, ControlTask> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Set by updateSession and used by the ack methods as the code that a pending request must
     * match.
     */
    public int sessionId;
    /**
     * Key that completeRequest prefers when several pending requests share the same code.
     */
    public int peerId;
    public Context context;
    public boolean isReady = false;
    /**
     * Per group, the acknowledged codes without duplicates; release sets it to null and addAck
     * recreates it.
     */
    private HashMap<Integer, List<Integer>> ackMap = new HashMap<>();
    /**
     * Incremented once per setSupport call.
     */
    public int sequence = 0;

    public BaseDevice(Context context) {
        this.context = context;
    }

    public abstract Integer getFlag(int group);

    public abstract HashMap<Integer, Integer> getIdMap();

    public abstract CommandEntry getResponse(int group, int id);

    public abstract boolean checkState(int group);

    /**
     * Id whose entry in a group's table holds the connection flag; while this is null, isConnected
     * is false and updateConnectState does nothing.
     */
    public abstract Integer getPrimaryId();

    /**
     * Called by updateConnectState after the new flag is stored, with the type, the group id and
     * the new state.
     */
    public abstract void onConnectChanged(int group, int value, boolean newConnected);

    public abstract byte[] parseResponse(DataFrame frame);

    public abstract byte[] buildPacket(BasePort sourcePort, BasePort targetPort, DataFrame command, Frame context);

    public HashMap<Integer, List<Integer>> getAckMap(){
        return ackMap;
    }

    /**
     * Fills layer 1 of the group's table. If that produced entries and the registry has no item
     * for the group, it registers an ItemDefinition built from the whole group table as it stands
     * now, including layers filled earlier by setSupport.
     */
    private void cacheGroup1(int group) {
        short num = fillCache(1, group);
        if (num == 0) {
            return;
        }
        if(ItemRegistry.getInstance() != null && ItemRegistry.getInstance().get(group) == null){
            ItemDefinition item = new ItemDefinition(dataTable.get(group));
            ItemRegistry.getInstance().items.put(group, item);
        }
    }

    /**
     * Same steps as cacheGroup1, for layer 3.
     */
    private void cacheGroup3(int group) {
        short num = fillCache(3, group);
        if (num == 0) {
            return;
        }
        if(ItemRegistry.getInstance() != null && ItemRegistry.getInstance().get(group) == null){
            ItemDefinition item = new ItemDefinition(dataTable.get(group));
            ItemRegistry.getInstance().items.put(group, item);
        }
    }

    /**
     * Same steps as cacheGroup1, for layer 0.
     */
    private void cacheGroup0(int group) {
        short num = fillCache(0, group);
        if (num == 0) {
            return;
        }
        if(ItemRegistry.getInstance() != null && ItemRegistry.getInstance().get(group) == null){
            ItemDefinition item = new ItemDefinition(dataTable.get(group));
            ItemRegistry.getInstance().items.put(group, item);
        }
    }

    /**
     * Same steps as cacheGroup1, for layer 2.
     */
    private void cacheGroup2(int group) {
        short num = fillCache(2, group);
        if (num == 0) {
            return;
        }
        if(ItemRegistry.getInstance() != null && ItemRegistry.getInstance().get(group) == null){
            ItemDefinition item = new ItemDefinition(dataTable.get(group));
            ItemRegistry.getInstance().items.put(group, item);
        }
    }

    public void onPacketReceived(BasePort port, PositionRange range, Frame context) {
    }

    public void onRawData(int group, byte[] data) {
    }

    public void onConnected() {
    }

    public HashMap<String, String> getStringMap() {
        return null;
    }

    public HashMap<String, Integer> getIntMap() {
        return null;
    }

    public void onLog(String message, int level, int code, long timestamp) {
    }

    public void onNames(HashMap<Integer, String> items) {
    }

    public void onEvent(short code, byte[] payload, Listener ctx) {
    }

    public HashMap<Integer, HashMap<Integer, byte[]>> getDataTable() {
        return dataTable;
    }


    public byte[] buildReply(BasePort source, ResultEntry result, Frame requestContext) {
        return null;
    }

    public void onSync(int arg1, int arg2) {
    }

    /**
     * Overwrites the last two bytes with the checksum of every byte before them, so callers must
     * reserve two trailing bytes and pass at least two bytes. For a 16-byte frame, bytes 0 to 13
     * are summed and the result lands in 14 and 15.
     */
    public void appendChecksum(byte[] packet) {
        byte[] checksum = ByteUtils.shortToBytes(Checksum.compute(packet, packet.length - 2));
        packet[packet.length - 2] = checksum[0];
        packet[packet.length - 1] = checksum[1];
    }

    public abstract List<Byte> buildCommand(int code);

    public byte[] getExtraData() {
        return null;
    }

    public CommandEntry getCommand(int commandCode) {
        return null;
    }

    public CommandEntry getPendingCommand(int commandCode) {
        return null;
    }

    public List<Byte> getHeader() {
        return null;
    }

    /**
     * Returns null when either the group or the code is absent.
     */
    public byte[] getData(int group, int code) {
        HashMap map = dataTable.get(group);
        if (map != null) {
            return (byte[]) map.get(code);
        }
        return null;
    }

    /**
     * True only when the group's value under getPrimaryId() exists and its first byte is 1, the
     * form setConnectFlag writes.
     */
    public boolean isConnected(int group) {
        HashMap map = dataTable.get(group);
        if (map == null || getPrimaryId() == null) {
            return false;
        }
        byte[] connectedValue = (byte[]) map.get(getPrimaryId());
        if (connectedValue != null && connectedValue[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for a missing group or id, otherwise the stored array's length.
     */
    public int getDataLength(int group, int id) {
        HashMap map = dataTable.get(group);
        if (map == null || map.get(id) == null) {
            return 0;
        }
        return ((byte[]) map.get(id)).length;
    }

    /**
     * commandHeader[1] acts as a segment index n, and its bytes from index 2 on are written into
     * sourceData starting at offset 6n+4, stopping at its end. Once 4+6(n+1) reaches
     * sourceData.length a copy is returned; otherwise it returns null with sourceData changed in
     * place. Example: length 16 and n=1 write from offset 10, and 4+12=16 returns the copy.
     */
    public byte[] mergeBytes(byte[] sourceData, byte[] commandHeader) {
        if (sourceData == null) {
            return null;
        }

        for (int index = 2; index < commandHeader.length; index++) {
            if (index + ((commandHeader[1] & 0xFF) * 6 + 4) - 2 >= sourceData.length) {
                break;
            }
            sourceData[index + ((commandHeader[1] & 0xFF) * 6 + 4) - 2] = commandHeader[index];
        }
        if ((4 + ((commandHeader[1] & 0xFF) + 1) * 6) >= sourceData.length) {
            byte[] target = new byte[sourceData.length];
            System.arraycopy(sourceData, 0, target, 0, target.length);
            return target;
        }
        return null;
    }

    /**
     * Considers only keys present both in newData and in the stored group, with different values.
     * For those, the stored value, not newData's, goes through collectChanged. One report carries
     * the count of whitelisted entries if any bytes were collected. newData is never written into
     * the table, and a missing group or null newData does nothing.
     */
    public void sendChanges(HashMap<Integer, byte[]> newData, int group) {
        ArrayList<Byte> bytes = new ArrayList<>();
        HashMap<Integer, byte[]> oldData = dataTable.get(group);
        if (oldData == null || newData == null) {
            return;
        }

        short count = 0;
        for (int key : newData.keySet()) {
            byte[] newValue = newData.get(key);
            byte[] currentValue = oldData.get(key);
            if (currentValue != null && !Arrays.equals(newValue, currentValue)) {
                // The key is split into bytes 2 and 3 of its intToBytes form, which serve as the
                // high and low code bytes.
                if (collectChanged(group, bytes, ByteUtils.intToBytes(key)[2], ByteUtils.intToBytes(key)[3], currentValue)) {
                    count++;
                }
            }
        }
        if (bytes.size() > 0) {
            // The report's group id is bytes 1 to 3 of the group's intToBytes form.
            byte[] keyBytes = ByteUtils.intToBytes(group);
            sendChangeReport(new byte[]{keyBytes[1], keyBytes[2], keyBytes[3]}, bytes, count);
        }
    }

    /**
     * Moves the key's previous value, null if absent, into backup before storing the new value in
     * current.
     */
    public void swapValue(HashMap<Integer, byte[]> current, HashMap<Integer, byte[]> backup, int key, byte[] value) {
        byte[] oldValue = current.get(key);
        backup.put(key, oldValue);
        current.put(key, value);
    }

    /**
     * Appends high, low, a one-byte payload length and then the payload, but only if MainService's
     * whitelist lists the short made from high and low for this group. Returns whether it
     * appended; for example, a 3-byte payload adds 6 bytes. It needs a non-null MainService
     * instance.
     */
    public boolean collectChanged(int group, List<Byte> bytes, byte high, byte low, byte[] payload) {
        HashMap<Integer, List<Short>> whiteList = MainService.getInstance().getWhiteList();
        if (whiteList != null) {
            short value = ByteUtils.bytesToShort(new byte[]{high, low});
            List<Short> changeList = (List) MainService.getInstance().getWhiteList().get(group);
            if (changeList != null && changeList.contains(value)) {
                bytes.add(high);
                bytes.add(low);
                bytes.add((byte) payload.length);
                for (byte item : payload) {
                    bytes.add(item);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Copies payload from index 4 on into a new array of len bytes. len must be at least
     * payload.length - 4, and any extra bytes stay zero; a 10-byte payload with len 6 yields bytes
     * 4 to 9.
     */
    public byte[] copyPayload(short len, byte[] payload) {
        byte[] result = new byte[len];
        for (int i = 4; i < payload.length; i++) {
            result[i - 4] = payload[i];
        }
        return result;
    }


    /**
     * Layout is two zero bytes, 3 group id bytes, 2 count bytes, then the payload, so 12 payload
     * bytes give a 19-byte packet. Any group id that isn't exactly 3 bytes is dropped, and the
     * packet goes out on channel 255 only when the service exists.
     */
    public void sendChangeReport(byte[] groupId, List<Byte> payload, short commandCount) {
        if (groupId.length != 3) {
            return;
        }
        byte[] packet = new byte[payload.size() + 7];
        byte[] header = new byte[]{groupId[0], groupId[1], groupId[2], ByteUtils.shortToBytes(commandCount)[0], ByteUtils.shortToBytes(commandCount)[1]};
        System.arraycopy(header, 0, packet, 2, 5);
        for (int i = 0; i < payload.size(); i++) {
            packet[i + 7] = payload.get(i);
        }
        if (MainService.getInstance()!=null) {
            MainService.getInstance().sendPlainData(255, packet);
        }
    }

    /**
     * Resolves portId to a port and a device id through MainService, then gets the outer code from
     * mapTable by device id; nothing is sent if any lookup misses. No ControlTask is passed, so no
     * reply is awaited, and layer becomes the entries' timeout field.
     */
    public void sendToDevice(HashMap<Integer, Integer> mapTable, int portId, int logType, int layer, byte[] packet) {
        if (MainService.getInstance() == null) {
            return;
        }
        BasePort targetPort = (BasePort) MainService.getInstance().getDevicePorts().get(portId);
        Integer deviceId = (Integer) MainService.getInstance().getDeviceIdMap().get(portId);
        if (targetPort != null && deviceId != null && mapTable.get(deviceId) != null) {
            int outerCode = mapTable.get(deviceId);
            if (targetPort instanceof SocketCanPort) {
                sendDirect(targetPort, deviceId.intValue(), outerCode, logType, packet, layer, null);
            } else {
                sendSegmented(targetPort, deviceId.intValue(), outerCode, logType, packet, layer, null);
            }
        }
    }

    // Prefixes the payload with the low two bytes of the code, a zero byte and the payload length
    private byte[] buildHeader(int code, byte[] payload) {
        byte[] codeBytes = ByteUtils.intToBytes(code);
        byte[] prefix = {codeBytes[2], codeBytes[3], 0, (byte) payload.length};
        byte[] result = new byte[payload.length + 4];
        System.arraycopy(prefix, 0, result, 0, 4);
        System.arraycopy(payload, 0, result, 4, payload.length);
        return result;
    }

    /**
     * Finds the device by the command's port id. An unknown device, or one without an sdkToLegacyMap
     * entry, is answered with 15. SocketCanPort targets get raw CAN frames; other ports get the
     * segmented 16-byte form.
     */
    public void forwardCommand(BasePort targetPort, BasePort sourcePort, int code, DataFrame command, Frame context) {
        // Needs MainService.getInstance() to be non-null, since it is dereferenced without a
        // check.
        Integer deviceId = (Integer) MainService.getInstance().getDeviceIdMap().get(command.getId());
        if (deviceId != null && DeviceTables.sdkToLegacyMap.get(deviceId) != null) {
            if (DeviceTables.sdkToLegacyMap.get(deviceId) == null) {
                writeTo(sourcePort, ByteUtils.shortToBytes(15), context);
                return;
            }
            int outerCode = DeviceTables.sdkToLegacyMap.get(deviceId).intValue();
            // Framed by buildHeader, so the device receives the code bytes, a zero, the length and
            // then the payload.
            byte[] packet = buildHeader(code, command.getPayload());
            // Carries the code, the requesting port and the context so the reply or the timeout
            // can be routed back to sourcePort.
            ControlTask writeObj = new ControlTask();
            writeObj.code = code;
            writeObj.port = sourcePort;
            writeObj.context = context;
            int id = deviceId;
            if (targetPort instanceof SocketCanPort) {
                sendDirect(targetPort, id, outerCode, 0, packet, this.windowSmall.size, writeObj);
            } else {
                sendSegmented(targetPort, id, outerCode, 0, packet, this.windowSmall.size, writeObj);
            }
            return;
        }
        writeTo(sourcePort, ByteUtils.shortToBytes(15), context);
    }

    /**
     * Registers the timeout on the device that MainService's port map holds under deviceId, so
     * that device's completeRequest answers it. An unknown device or a null control, as
     * sendToDevice passes, does nothing.
     */
    public void dispatchTo(int deviceId, ControlTask control) {
        BaseDevice device = (BaseDevice) MainService.getInstance().getPortMap().get(deviceId);
        if (device != null && control != null) {
            device.scheduleTimeout(control);
        }
    }

    /**
     * Wraps the packet and context in a QueryResponse and sends it through the port's reply path.
     */
    public void sendRequest(BasePort port, DataPacket packet, Frame context) {
        port.sendReply(new QueryResponse(packet, context));
    }

    /**
     * portId is both the lookup key and the first argument of enqueueTask.
     */
    public void sendTo(int portId, CommandEntry entry) {
        BasePort targetPort = (BasePort) MainService.getInstance().getDevicePorts().get(portId);
        if (targetPort != null) {
            targetPort.enqueueTask(portId, entry);
        }
    }

    /**
     * Stores and reports only if the group table exists and the value differs; Arrays.equals
     * treats a first write over null as a change. The report carries count 1 and is sent only if
     * the address is whitelisted.
     */
    public void setData(int layer, int address, byte[] value) {
        HashMap<Integer, byte[]> oldData = dataTable.get(layer);
        if (oldData != null && !Arrays.equals(value, oldData.get(address))) {
            oldData.put(address, value);
            ArrayList<Byte> bytes = new ArrayList<>();
            collectChanged(layer, bytes, ByteUtils.intToBytes(address)[2], ByteUtils.intToBytes(address)[3], oldData.get(address));
            if (bytes.size() > 0) {
                byte[] keyBytes = ByteUtils.intToBytes(layer);
                sendChangeReport(new byte[]{keyBytes[1], keyBytes[2], keyBytes[3]}, bytes, (short) 1);
            }
        }
    }

    /**
     * Sends commandHeader, then the payload, then two checksum bytes as one entry. The timeout
     * parameter becomes the session code of both the entry and the ControlTask, and
     * windowLarge.size becomes the entry's timeout. The request is registered on this device only
     * if the port accepts the entry; command and context must be non-null.
     */
    public void sendWithTimeout(BasePort port, BasePort sourcePort, byte[] commandHeader, int timeout, DataFrame command, Frame context) {
        if (MainService.getInstance() != null && commandHeader != null && port != null) {
            byte[] merged = new byte[commandHeader.length + command.getPayload().length + 2];
            System.arraycopy(commandHeader, 0, merged, 0, commandHeader.length);
            System.arraycopy(command.getPayload(), 0, merged, commandHeader.length, command.getPayload().length);
            appendChecksum(merged);
            CommandEntry commandEntry = new CommandEntry();
            commandEntry.device = this;
            commandEntry.sessionId = timeout;
            commandEntry.sessionData = context.getHeaderBytes();
            commandEntry.data = merged;
            commandEntry.timeout = this.windowLarge.size;
            if (port.enqueueTask(0, commandEntry)) {
                ControlTask writeObj = new ControlTask();
                writeObj.code = timeout;
                writeObj.port = sourcePort;
                writeObj.context = context;
                scheduleTimeout(writeObj);
            }
        }
    }

    /**
     * Up to 8 bytes go out as one CAN frame. Longer packets send bytes 0 to 7 first, then the rest
     * in continuation frames. Only the first frame carries the device and session fields and calls
     * dispatchTo when accepted.
     */
    private void sendDirect(BasePort targetPort, int deviceId, int sdkCode, int logType, byte[] packet, int layer, ControlTask writeObj) {
        if (packet.length <= 8) {
            CanFrame canFrame = new CanFrame();
            canFrame.canId = sdkCode;
            canFrame.data = packet;
            canFrame.length = packet.length;
            CommandEntry commandEntry = new CommandEntry();
            if (writeObj != null) {
                commandEntry.device = this;
                commandEntry.sessionId = writeObj.code;
                commandEntry.sessionData = writeObj.context.getHeaderBytes();
            }
            commandEntry.frame = canFrame;
            commandEntry.timeout = layer;
            if (targetPort.enqueueTask(logType, commandEntry)) {
                dispatchTo(deviceId, writeObj);
                return;
            }
            return;
        }
        byte[] intHeader = new byte[8];
        System.arraycopy(packet, 0, intHeader, 0, 8);
        CommandEntry commandEntry2 = new CommandEntry();
        CanFrame header = new CanFrame();
        header.canId = sdkCode;
        header.data = intHeader;
        header.length = 8;
        if (writeObj != null) {
            commandEntry2.device = this;
            commandEntry2.sessionId = writeObj.code;
            commandEntry2.sessionData = writeObj.context.getHeaderBytes();
        }
        commandEntry2.frame = header;
        commandEntry2.timeout = layer;
        if (targetPort.enqueueTask(logType, commandEntry2)) {
            dispatchTo(deviceId, writeObj);
        }
        // For codes listed in sequentialCodes, a continuation frame's first byte is packet[0]+1.
        // For others it is packet[0]'s high nibble plus 16; e.g. 0x23 becomes 0x30, or 0x24 when
        // sequential.
        int flag = 16;
        if (DeviceTables.sequentialCodes.containsValue(sdkCode)) {
            flag = 1;
        }
        // Remaining bytes go out in 6-byte continuation frames with a 2-byte frame header
        for (int index = 8; index < packet.length; index += 6) {
            byte[] body = new byte[Math.min(packet.length - index, 6) + 2];
            if (flag == 1) {
                body[0] = (byte) (packet[0] + flag);
            } else {
                body[0] = (byte) ((packet[0] & 240) + flag);
            }
            // Index 8, 14, 20 give sequence numbers 0, 1, 2. A 17-byte packet goes out as frames
            // of 8, 8 (sequence 0) and 5 (sequence 1) bytes.
            body[1] = (byte) ((index - 4) / 6);
            System.arraycopy(packet, index, body, 2, body.length - 2);
            CanFrame canFrame2 = new CanFrame();
            canFrame2.canId = sdkCode;
            canFrame2.data = body;
            canFrame2.length = body.length;
            CommandEntry commandEntry3 = new CommandEntry();
            commandEntry3.frame = canFrame2;
            commandEntry3.timeout = layer;
            targetPort.enqueueTask(logType, commandEntry3);
        }
    }

    /**
     * Builds a buffer of the marker bytes -10 and 2, four bytes of intToBytes(sdkCode), the packet
     * and two spare bytes. The first frame is its first 16 bytes or fewer, with the checksum in
     * its last two, and each continuation frame repeats the 6-byte prefix. Every frame passes
     * through FrameEncoder before being queued.
     */
    private void sendSegmented(BasePort targetPort, int deviceId, int sdkCode, int logType, byte[] packet, int layer, ControlTask writeObj) {
        byte[] intHeader = new byte[packet.length + 8];
        byte[] latencyBytes = ByteUtils.intToBytes(sdkCode);
        intHeader[0] = -10;
        intHeader[1] = 2;
        System.arraycopy(latencyBytes, 0, intHeader, 2, latencyBytes.length);
        System.arraycopy(packet, 0, intHeader, 6, packet.length);
        byte[] header = new byte[Math.min(intHeader.length, 16)];
        System.arraycopy(intHeader, 0, header, 0, header.length);
        appendChecksum(header);
        CommandEntry commandEntry = new CommandEntry();
        if (writeObj != null) {
            commandEntry.device = this;
            commandEntry.sessionId = writeObj.code;
            commandEntry.sessionData = writeObj.context.getHeaderBytes();
        }
        FrameEncoder encoder = new FrameEncoder();
        commandEntry.data = encoder.encode(header);
        // The first frame's timeout is 1 when more frames follow (more than 14 data bytes) and
        // layer otherwise. The loop likewise sets layer only on the last frame, so only a
        // message's final frame carries layer.
        commandEntry.timeout = intHeader.length - 2 > 14 ? 1 : layer;
        if (targetPort.enqueueTask(logType, commandEntry)) {
            dispatchTo(deviceId, writeObj);
        }
        int flag = 16;
        if (DeviceTables.sequentialCodes.containsValue(sdkCode)) {
            flag = 1;
        }
        // count walks the data region, which is the buffer minus its two spare bytes, from 14 in
        // 6-byte steps. Byte 7 of each frame is (count-10)/6, so 14, 20, 26 give 0, 1, 2, and each
        // frame is 8 + chunk + 2 bytes. Example: a 12-byte packet makes a 20-byte buffer with 18
        // data bytes, so frame one takes bytes 0 to 13 and a 14-byte frame carries bytes 14 to 17
        // as sequence 0.
        int count = 14;
        while (count < intHeader.length - 2) {
            CommandEntry commandEntry2 = new CommandEntry();
            int checksumCount = intHeader.length - 2;
            int chunk = Math.min(checksumCount - count, 6);
            byte[] entryData;
            if (chunk != 6) {
                entryData = new byte[(intHeader.length - 2 - count) + 10];
                commandEntry2.timeout = layer;
            } else if (checksumCount - count != 6) {
                entryData = new byte[16];
                commandEntry2.timeout = 1;
            } else {
                entryData = new byte[16];
                commandEntry2.timeout = layer;
            }
            System.arraycopy(intHeader, 0, entryData, 0, 6);
            // Byte 6 gets the same flag transform that sendDirect applies to the first packet
            // byte.
            if (flag == 1) {
                entryData[6] = (byte) (intHeader[6] + flag);
            } else {
                entryData[6] = (byte) ((intHeader[6] & 240) + flag);
            }
            entryData[7] = (byte) ((count - 10) / 6);
            System.arraycopy(intHeader, count, entryData, 8, chunk);
            appendChecksum(entryData);
            commandEntry2.data = encoder.encode(entryData);
            targetPort.enqueueTask(logType, commandEntry2);
            count += 6;
        }
    }

    /**
     * Unlike setData, it does no comparison and no report, and does nothing when the group table
     * is missing.
     */
    public void putData(int layer, int address, byte[] value) {
        HashMap<Integer, byte[]> oldData = dataTable.get(layer);
        if (oldData != null) {
            oldData.put(address, value);
        }
    }

    /**
     * CanPort targets get the packet through FrameEncoder, and other ports get it unchanged, with
     * layer as the entry timeout. An unknown port or a null packet sends nothing.
     */
    public void sendRaw(int port, int logType, byte[] packet, int layer) {
        if (MainService.getInstance() != null && packet != null) {
            BasePort targetPort = (BasePort) MainService.getInstance().getDevicePorts().get(port);
            if (targetPort == null) {
                return;
            }
            CommandEntry commandEntry = new CommandEntry();
            if (targetPort instanceof CanPort) {
                commandEntry.data = new FrameEncoder().encode(packet);
            } else {
                commandEntry.data = packet;
            }
            commandEntry.timeout = layer;
            targetPort.enqueueTask(logType, commandEntry);
        }
    }

    /**
     * Keeps each code at most once per group; a new list is stored only when the first code for
     * that group arrives.
     */
    public void addAck(int group, int code) {
        if (ackMap == null) {
            ackMap = new HashMap<>();
        }
        List values = ackMap.get(group);
        if (values != null) {
            if (values.contains(code)) {
                return;
            } else {
                values.add(code);
            }
        } else {
            values = new ArrayList();
            values.add(code);
        }
        ackMap.put(group, values);
    }

    /**
     * Acts only on a real change. Both isConnected and setConnectFlag use id as the group, so the
     * flag sits at dataTable[id][getPrimaryId()] and is stored only if that group table exists. On
     * disconnect, a pending command for id, if the subclass supplies one, is resent through
     * sendTo.
     */
    public void updateConnectState(int type, int id, boolean newState) {
        if (getPrimaryId() != null && isConnected(id) != newState) {
            LogUtil.logInfo("Base", newState ? MessageBuilder.create("设备ID：").append(Integer.toHexString(id)).append(" updateConnectState 连接成功").toString() : "updateConnectState 连接失败");
            setConnectFlag(id, getPrimaryId(), newState);
            onConnectChanged(type, id, newState);
            if (!newState && getPendingCommand(id) != null) {
                sendTo(id, getPendingCommand(id));
            }
        }
    }

    /**
     * Ensures the group table exists and fills the scratch map through the hook for layer 0 to 3.
     * It then merges that map into the table, overwriting equal ids, and returns how many entries
     * this fill produced. Any other layer adds nothing and returns 0.
     */
    public short fillCache(int layer, int group) {
        HashMap<Integer, byte[]> targetTable = dataTable.get(group);
        if (targetTable == null) {
            targetTable = new HashMap<>();
            dataTable.put(group, targetTable);
        }
        tempBuffer.clear();
        if (layer == 0) {
            fillGroup0(group, tempBuffer);
        } else if (layer == 1) {
            fillGroup1(group, tempBuffer);
        } else if (layer == 2) {
            fillGroup2(group, tempBuffer);
        } else if (layer == 3) {
            fillGroup3(group, tempBuffer);
        }

        targetTable.putAll(tempBuffer);
        return (short) tempBuffer.size();
    }

    public void setConnectFlag(int group, int id, boolean value) {
        setData(group, id, new byte[]{(byte) (value ? 1 : 0)});
    }

    /**
     * Keys the task by the int of its context header bytes, replacing any task under that key, and
     * posts the timeout message after 5000 ms. It needs handler to be non-null, so it must not be
     * called after release.
     */
    public void scheduleTimeout(ControlTask command) {
        if (command != null) {
            int deviceId = ByteUtils.bytesToInt(command.context.getHeaderBytes());
            pendingRequests.put(Integer.valueOf(deviceId), command);
            Message msg = new Message();
            msg.what = 16776960;
            msg.obj = command;
            handler.sendMessageDelayed(msg, 5000L);
        }
    }

    // Answers the pending request for this code, preferring the one registered under peerId
    public boolean completeRequest(int code, byte[] reply) {
        Iterator<Map.Entry<Integer, ControlTask>> iterator = pendingRequests.entrySet().iterator();
        int key = -1;
        ControlTask task;
        while (true) {
            if (!iterator.hasNext()) {
                task = null;
                break;
            }
            Map.Entry<Integer, ControlTask> entry = iterator.next();
            if (entry.getValue().code != code) {
                continue;
            }
            key = entry.getKey().intValue();
            if (peerId == key) {
                task = entry.getValue();
                break;
            }
        }
        // If no matching entry was stored under peerId, key holds the last matching key visited,
        // and that task is used instead; ConcurrentHashMap's iteration order decides which one
        // that is.
        if (task == null && key != -1) {
            task = pendingRequests.get(key);
        }
        if (task != null && key != -1) {
            // Cancelling the delayed message first stops the timeout from also answering the same
            // request.
            handler.removeMessages(16776960, task);
            pendingRequests.remove(Integer.valueOf(key));
            writeTo(task.port, reply, task.context);
            return true;
        }
        return false;
    }

    /**
     * The ack byte at index 2 goes as {2, value} to the request waiting on the current sessionId.
     */
    public void onDirectAck(byte[] data) {
        byte value = data[2];
        completeRequest(sessionId, new byte[]{2, value});
    }

    /**
     * Same as onDirectAck, but the ack byte is read from index 6.
     */
    public void onSegmentedAck(byte[] data) {
        byte value = data[6];
        completeRequest(sessionId, new byte[]{2, value});
    }

    /**
     * A negative sessionId keeps the previous one, and a null peer keeps peerId.
     */
    public void updateSession(int sessionId, byte[] peer) {
        if (sessionId >= 0) {
            this.sessionId = sessionId;
        }
        if (peer != null) {
            peerId = ByteUtils.bytesToInt(peer);
        }
    }

    /**
     * new Handler() binds to the Looper of the thread constructing the device, which must have
     * one, and messages run on that thread.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // request timed out
                    case 16776960:
                        ControlTask req = (ControlTask) msg.obj;
                        // Drops the pending entry and answers the requester with shortToBytes(33).
                        pendingRequests.remove(ByteUtils.bytesToInt(req.context.getHeaderBytes()));
                        writeTo(req.port, ByteUtils.shortToBytes(33), req.context);
                        return;
                    case 16776961:
                    case 16776962:
                        // Both codes hand a DbWriteTask to the database port on channel 9; the
                        // task is dropped if that port is absent.
                        DbWriteTask dbWrite = (DbWriteTask) msg.obj;
                        DataBasePort dbPort = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                        if (dbPort != null) {
                            dbPort.enqueue(dbWrite);
                        }
                        return;
                    case 16776963:
                        return;
                    default:
                        handleOtherMessage(msg);
                        return;
                }
            } catch (Exception e) {
                // Exceptions from any branch are logged and not rethrown.
                ErrorLogger.logError(e, MessageBuilder.create("mHandler-handleMessage:"), "Base");
            }
        }
    };

    public void writeTo(BasePort port, byte[] data, Frame context) {
        port.sendBytes(data, context);
    }

    /**
     * Fills layers in the order 1, 0, 2, 3, then the subclass's cacheGroup4, so the registry item
     * is created after the first of these that yields entries.
     */
    public void setSupport(int group) {
        cacheGroup1(group);
        cacheGroup0(group);
        cacheGroup2(group);
        cacheGroup3(group);
        cacheGroup4(group);
        this.sequence++;
    }


    public abstract void sendData(int arg1, int arg2, int arg3, byte[] packet);


    public abstract void fillGroup0(int group, HashMap<Integer, byte[]> target);

    public abstract void fillGroup1(int group, HashMap<Integer, byte[]> target);

    public abstract void fillGroup2(int group, HashMap<Integer, byte[]> target);

    public abstract void fillGroup3(int group, HashMap<Integer, byte[]> target);

    public abstract void cacheGroup4(int group);

    public abstract void handleOtherMessage(Message msg);



    /**
     * Afterwards handler is null, so scheduleTimeout and pending timeouts no longer work.
     * getAckMap returns null until addAck recreates the map.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        ackMap = null;
    }

    public String getSerial() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public List<String> listNames() {
        return new ArrayList<>();
    }

    public List<String> listAliases() {
        return new ArrayList<>();
    }

    /**
     * Returns true only when the service and the port under short key -1 both exist. In group
     * 16776960 of that port, entry 41 must not start with 1 while entry 31 does. The database port
     * on channel 9 must also exist, DBManager must report ready, and its tableList must contain
     * serial.
     */
    public boolean hasRegisteredDevice(String serial) {
        MainService service = MainService.getInstance();
        boolean supportInstall = false;
        if (service == null) {
            return false;
        }
        CommandPort port1 = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
        if (port1 != null) {
            byte[] reserveBytes = port1.getData(16776960, 41);
            if (!(reserveBytes != null && reserveBytes[0] == 1)) {
                byte[] reserveBytes2 = port1.getData(16776960, 31);
                if (reserveBytes2 != null && reserveBytes2[0] == 1) {
                    DataBasePort dbPort = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                    if (dbPort != null && DBManager.getInstance(context).dbReady) {
                        boolean result = false;
                        if (dbPort.tableList != null) {
                            for (int i = 0; i < dbPort.tableList.size(); i++) {
                                if (dbPort.tableList.contains(serial)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                        if (result) {
                            supportInstall = true;
                        }
                    }
                }
            }
        }
        return supportInstall;
    }

    public List<Byte> getByteList() {
        return null;
    }

    /**
     * Reads with the platform default charset, joining lines with newlines and trimming the
     * result. A missing file gives an empty string with a log line, and a read error is logged and
     * returns what was read so far.
     */
    public String readFile(String path) {
        StringBuilder content = new StringBuilder();
        InputStream in = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                LogUtil.logInfo("Base", "readFile-文件不存在");
                return "";
            }
            in = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(reader);
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                content.append(line);
                content.append("\n");
            }
        } catch (Exception e) {
            LogUtil.logError("Base", "ReadFile-Exception:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException IOException) {
                ErrorLogger.logError(IOException, MessageBuilder.create("ReadFile-IOException:"), "Base");
            }
        }

        return content.toString().trim();
    }

    /**
     * Creates the file if needed, then overwrites it rather than appending, writing str plus a
     * newline in the default charset; failures are only logged.
     */
    public void writeFile(String path, String str) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write((str + "\n").getBytes());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("writeFile-Exception:"), "Base");
        }
    }
}
