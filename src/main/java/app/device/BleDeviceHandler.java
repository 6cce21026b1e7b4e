/*
 * Drives a group of wireless devices reached through a master port, and turns CAN, RS-485 and raw
 * record traffic into per-device data tables. Incoming bytes enter through sendData, which sends
 * five fixed CAN layouts to bit-field decoding, table 6 to the record parser parseFrames, and
 * other tables to handleResponse. Each of these paths writes keys with swapValue and publishes
 * them with sendChanges. Outgoing writes go through buildPacket, which turns a frame's length
 * field into a channel id using the map cacheGroup4 stores, then sends a command shaped for the
 * port. A Handler retry loop (message 1 for status polls, message 2 for command resends) and the
 * shared fields pendingCommand, lastStatus, deviceTypes and timeSyncPackets tie requests to later
 * replies, and parsing assumes the tables seeded by fillGroup0 and cacheGroup4 already exist.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.BleMasterPort;
import app.ixrotro.CanPort;
import app.ixrotro.Rs4851Port;
import app.ixrotro.SocketCanPort;
import model.DeviceNode;
import app.packet.DataPacket;
import app.protocol.DataFrame;
import app.protocol.PositionRange;
import app.protocol2.Frame;
import command.CommandEntry;
import command.ItemRegistry;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The inherited dataTable, versionTable, flagTable and handler are the state every method here
 * reads or changes.
 */
public class BleDeviceHandler extends BaseDevice{
    /**
     * Filled by 0x02 records, mapping a four-byte identifier to a type index byte. A 0x00 record
     * looks up its identifier here to pick its channelMaps entry, and an unknown identifier or a
     * stored -1 makes it skip.
     */
    public ConcurrentHashMap<Integer, Byte> deviceTypes = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, AtomicInteger> retryCounts = new ConcurrentHashMap<>();
    /**
     * Joined by getExtraData, which sizes its output at six bytes per entry.
     */
    public ConcurrentHashMap<String, byte[]> dataChunks = new ConcurrentHashMap<>();
    /**
     * One byte kept from a channel-5 write in buildPacket. A later 0x03 record with status 0x06
     * resets that channel through fillDefaults and puts this back to -1, the value fillDefaults
     * ignores.
     */
    public byte pendingCommand = -1;
    /**
     * Both executors are shut down and nulled in release. pollScheduler is created in
     * onConnectChanged for id 6, and only while it is null.
     */
    public ScheduledExecutorService scheduler = null;
    public ScheduledExecutorService pollScheduler = null;
    /**
     * Static handle that release clears.
     */
    public static volatile BleDeviceHandler instance;
    /**
     * Counts status-poll ticks of message 1 in handleOtherMessage. The third tick resets it to 0
     * and ends polling.
     */
    public int connectRetries = 0;
    /**
     * Counts command resends for message 2. Resends stop once it reaches 4.
     */
    public int ackRetries = 0;
    /**
     * Bytes resent by message 2 and handed out by getResponse. appendChecksum is applied to this
     * same array before each use.
     */
    public byte[] commandBuffer = new byte[]{};
    /**
     * Per-channel arrays of data-table keys, of which positions 0 to 6 are read. The list size
     * caps the channel count in handleResponse and bounds the index checks in parseFrames and
     * sendData.
     */
    public List<int[]> channelMaps = Arrays.asList(new int[][]{
    });
    /**
     * Holds 11-byte packets keyed by a byte from keyTables. updateTimeSync builds them, and
     * onPacketReceived sends them joined together on a 0x0201 request.
     */
    public HashMap<Byte, byte[]> timeSyncPackets = new HashMap<>();
    /**
     * For each channel, positions 0 to 3 give the timeSyncPackets keys that handleResponse uses
     * for alarm, remote (two values) and low-battery changes.
     */
    public List<byte[]> keyTables = Arrays.asList(new byte[][]{
    });
    /**
     * Set by a one-byte channel-2 write in buildPacket, and echoed as the fifth byte of the reply
     * parseFrames sends for a 0x03 record with status 0x03.
     */
    public byte lastStatus;
    /**
     * Data-table keys 0x1003 to 0x1006, the four-byte slots that fillGroup0 seeds with 0xFF. The
     * index is a device type from a 0x02 record, so only types 0 to 3 get a slot.
     */
    public int[] characteristicIds = {4099, 4100, 4101, 4102};
    public BleDeviceHandler(Context context)
    {
        super(context);
    }
    /**
     * Returns the same one-byte list, 0xF5, whatever id is passed.
     */
    @Override
    public List<Byte> buildCommand(int id) {
        List<Byte> commands = new ArrayList<Byte>();
        commands.add((byte)0xF5);
        return commands;
    };
    /**
     * Treats the frame's length field as the data-table key and its payload as the new value for
     * table id. It publishes that single change and always reports 0.
     */
    @Override
    public byte[] parseResponse(DataFrame datFrame) {
        int id = datFrame.getId();
        int cmd = datFrame.getLength();
        byte[] data = datFrame.getPayload();
        HashMap<Integer, byte[]> values = (HashMap<Integer, byte[]>) getDataTable().get(id), tmp = new HashMap<Integer, byte[]>();
        swapValue(values, tmp, cmd, data);
        sendChanges(tmp, id);
        return ByteUtils.shortToBytes(0);
    }
    /**
     * Walks a buffer of records for data-table id. After a handled record, pos is set to lengthPos
     * plus the length, and the loop's pos++ lands on the next type byte: a 0x03 record at 0 with
     * length 8 moves on to 10. If the buffer ends before a record's payload, that record is
     * ignored, but pos still jumps past the end and the walk stops.
     */
    public final void parseFrames(int id, byte[] rawData) {
        // records are [type][length][payload]; an unknown type or an unexpected length skips a single byte
        for (int pos = 0; pos < rawData.length - 1 && pos >= 0; pos++) {
            byte cmd = rawData[pos];
            int lengthPos = pos + 1;
            switch (cmd) {
                // Identity record of 14 bytes. It is acted on only after a 0x02 record has
                // registered the same identifier, because that record's type index chooses which
                // channel keys receive the values.
                case 0x00:
                    if (rawData[lengthPos] != 0x0E) {
                        continue;
                    }
                    byte[] identityData = new byte[14];
                    // Steps over the type and length bytes. lengthPos keeps the old position for
                    // the jump after the switch.
                    pos += 2;
                    if (rawData.length >= pos + identityData.length) {
                        System.arraycopy(rawData, pos, identityData, 0, identityData.length);
                        HashMap<Integer, byte[]> update = new HashMap<Integer, byte[]>();
                        HashMap<Integer, byte[]> values = dataTable.get(id);
                        if (values != null) {
                            // Builds the identifier from bytes 3, 2, 1, 0 in that order, the same
                            // order the 0x02 record uses, so both records resolve to one
                            // deviceTypes key.
                            int mac = ByteUtils.bytesToInt(new byte[]{identityData[3], identityData[2], identityData[1], identityData[0]});
                            ByteUtils.bytesToShort(new byte[]{identityData[8], identityData[7]});
                            ByteUtils.bytesToShort(new byte[]{identityData[6], identityData[5]});
                            if (this.deviceTypes.get(mac) != null && this.deviceTypes.get(mac) != -1) {
                                byte index = this.deviceTypes.get(mac);
                                if (index >= 0 && index < channelMaps.size()) {
                                    int[] channel = channelMaps.get(index);
                                    // Bytes 8,7 go to key channel[1] and bytes 6,5 to channel[2],
                                    // each pair stored in reversed order.
                                    swapValue(values, update, channel[1], new byte[]{identityData[8], identityData[7]});
                                    swapValue(values, update, channel[2], new byte[]{identityData[6], identityData[5]});
                                    // Byte 12 holds two 2-bit fields: bits 0-1 go to channel[4]
                                    // and bits 2-3 to channel[5]. For example, 0x0D gives 1 and 3.
                                    byte writable = (byte) (identityData[12] & 0x03);
                                    swapValue(values, update, channel[4], new byte[]{writable});
                                    byte state = (byte) ((identityData[12] >> 2) & 0x03);
                                    swapValue(values, update, channel[5], new byte[]{state});
                                    sendChanges(update, id);
                                }
                            }
                        }
                    }
                    break;
                // Length-8 records of type 0x01 are accepted but carry nothing used here, so the
                // jump after the switch just skips them.
                case 0x01:
                    if (rawData[lengthPos] != 0x08) {
                        continue;
                    }
                    break;
                // Profile record. It registers the identifier with the type index from byte 13,
                // and stores the identifier in that type's characteristicIds slot.
                case 0x02:
                    if (rawData[lengthPos] != 0x0E) {
                        continue;
                    }
                    byte[] profileData = new byte[14];
                    pos += 2;
                    if (rawData.length >= pos + profileData.length) {
                        System.arraycopy(rawData, pos, profileData, 0, profileData.length);
                        HashMap<Integer, byte[]> changes = new HashMap<Integer, byte[]>();
                        HashMap<Integer, byte[]> current = dataTable.get(id);
                        if (current != null) {
                            int deviceIdentifier = ByteUtils.bytesToInt(new byte[]{profileData[3], profileData[2], profileData[1], profileData[0]});
                            // An all-0xFF identifier reads as -1 and is ignored. A type outside 0
                            // to 3 is still remembered in deviceTypes but writes no slot.
                            if (deviceIdentifier != -1) {
                                byte typeIndex = profileData[13];
                                this.deviceTypes.put(deviceIdentifier, typeIndex);
                                if (typeIndex >= 0 && typeIndex < this.characteristicIds.length) {
                                    swapValue(current, changes, this.characteristicIds[typeIndex], ByteUtils.intToBytes(deviceIdentifier));
                                    sendChanges(changes, id);
                                }
                            }
                        }
                    }
                    break;
                // Status record of eight bytes, whose second byte is the status code.
                case 0x03:
                    if (rawData[lengthPos] != 0x08) {
                        continue;
                    }
                    byte[] payload = new byte[8];
                    pos += 2;
                    if (rawData.length >= pos + payload.length) {
                        System.arraycopy(rawData, pos, payload, 0, payload.length);
                        HashMap<Integer, byte[]> updates = new HashMap<Integer, byte[]>();
                        HashMap<Integer, byte[]> store = dataTable.get(id);
                        if (store != null) {
                            // Status 0x03 is answered on the port registered under channel 6 with
                            // F3 07 05 01, then lastStatus, then payload bytes 4 to 7. lastCmd is
                            // cleared first, as every send to that port in this class does.
                            if (payload[1] == (byte) 0x03) {
                                int statusCounter = LogUtil.logCount;
                                ByteUtils.bytesToInt(new byte[]{payload[7], payload[6], payload[5], payload[4]});
                                byte[] cmdToSend = new byte[]{(byte) 0xF3, (byte) 0x07, (byte) 0x05, (byte) 0x01,
                                        lastStatus, payload[4], payload[5], payload[6], payload[7]};
                                if (MainService.getInstance() != null)
                                {
                                    if (MainService.getInstance().getChannelPorts().containsKey(6))
                                    {
                                        BleMasterPort ixroTro = (BleMasterPort)MainService.getInstance().getChannelPorts().get(6);
                                        ixroTro.lastCmd = "";
                                        ixroTro.sendBytes(cmdToSend);
                                    }
                                }
                            }
                            else if (payload[1] == (byte) 0x06) {
                                fillDefaults(store, updates, pendingCommand);
                                pendingCommand = -1;
                            }

                            int statusCounter = LogUtil.logCount;
                            // Relies on key 4097 (0x1001) holding at least one byte, which
                            // fillGroup0 seeds. The status byte is written only when it changed,
                            // but sendChanges still runs with whatever updates were collected.
                            byte currentValue = store.get(4097)[0];
                            if (payload[1] != currentValue) {
                                swapValue(store, updates, 4097, new byte[]{payload[1]});
                            }
                            sendChanges(updates, id);
                        }
                    }
                    break;
                // Writes the first payload byte to key 4119 (0x1017) and resets channels 0 to 3,
                // so channelMaps needs at least four entries here.
                case 0x04:
                    if (rawData[lengthPos] != 0x02) {
                        continue;
                    }
                    byte[] remotePayload = new byte[2];
                    pos += 2;
                    if (rawData.length >= pos + remotePayload.length) {
                        System.arraycopy(rawData, pos, remotePayload, 0, remotePayload.length);
                        HashMap<Integer, byte[]> outbound = new HashMap<Integer, byte[]>();
                        HashMap<Integer, byte[]> remoteValues = dataTable.get(id);
                        if (remoteValues != null) {
                            swapValue(remoteValues, outbound, 4119, new byte[]{remotePayload[0]});
                            fillDefaults(remoteValues, outbound, 0);
                            fillDefaults(remoteValues, outbound, 1);
                            fillDefaults(remoteValues, outbound, 2);
                            fillDefaults(remoteValues, outbound, 3);
                            sendChanges(outbound, id);
                        }
                    }
                    break;
                default:
                    continue;
            }
            // Reads the length byte at the original position rather than the advanced pos, so
            // every handled record, including 0x01, moves to the same boundary.
            pos = rawData[lengthPos] + lengthPos;
        }
    }

    /**
     * Puts one channel's keys back to the 0xFF fills fillGroup0 uses, and -1 means no channel and
     * does nothing. index must be valid both in channelMaps and in the four characteristicIds.
     */
    public void fillDefaults(HashMap<Integer, byte[]> source, HashMap<Integer, byte[]> output, int index) {
        if (index != -1) {
            int[] map = channelMaps.get(index);
            swapValue(source, output, map[1], new byte[]{(byte) 0xFF, (byte) 0xFF});
            swapValue(source, output, map[2], new byte[]{(byte) 0xFF, (byte) 0xFF});
            swapValue(source, output, map[4], new byte[]{(byte) 0xFF});
            swapValue(source, output, map[5], new byte[]{(byte) 0xFF});
            swapValue(source, output, characteristicIds[index], new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        }
    }
    /**
     * Bytes 2 and 3 of the reply form the short that is passed to completeRequest with a zero
     * payload, so callers must pass at least four bytes.
     */
    public final void handleAck(byte[] ackData) {
        short expectedVersion = ByteUtils.bytesToShort(new byte[]{ackData[2], ackData[3]});
        byte[] payload = ByteUtils.shortToBytes(0);
        completeRequest(expectedVersion, payload);
    }
    /**
     * Dispatches on data[1]. The codes 0x10 and 0x06 match the function bytes buildPacket puts in
     * its RS-485 headers, and for 0x03 the byte count in data[3] decides what the data is.
     */
    public final void handleResponse(int id, byte[] data) {
        // A 0x10 reply restarts the resend cycle. Removing a pending message 2 before posting a
        // new one keeps a single cycle alive, and the tick 150 ms later counts up from 0 and
        // resends commandBuffer.
        if (data[1] == 0x10) {
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            ackRetries = 0;
            handleAck(data);
            Message msg = new Message();
            msg.what = 2;
            msg.obj = id;
            handler.sendMessageDelayed(msg, 150);
        } else if (data[1] == 0x06) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            connectRetries = 0;
            handleAck(data);
            sendStatusRequest(id);
        } else if (data[1] == 0x03) {
            // Eleven data bytes is the firmware version reply. connectRetries is set to 3 only
            // when a poll is still pending, and removing message 1 ends that poll cycle.
            if (data[3] == 0x0B) {
                if (handler.hasMessages(1)) {
                    connectRetries = 3;
                    handler.removeMessages(1);
                }
                HashMap<Integer, byte[]> values = dataTable.get(id);
                if (values != null) {
                    HashMap<Integer, byte[]> update = new HashMap<Integer, byte[]>();
                    final short PROTO_NEW_ML_COP = (short) 0x8003;
                    DeviceNode item = new DeviceNode();
                    byte[] buf = new byte[30];
                    // data[6..7] read as a short gives the version with two decimal places: 211
                    // becomes "2.11", and 205 becomes "2.05" because of the 00 pattern.
                    short statusValue = ByteUtils.bytesToShort(new byte[]{data[6], data[7]});
                    final DecimalFormat format = new DecimalFormat("00");
                    final String decimal = format.format(statusValue % 100);
                    final String version = statusValue / 100 + "." + decimal;
                    short TPMS_VERSION_PROTOCOL_TWO = PROTO_NEW_ML_COP;
                    byte[] versionBytes = ByteUtils.shortToBytes(TPMS_VERSION_PROTOCOL_TWO);
                    // The node's address is the two bytes of 0x8003 followed by 0x00. The version
                    // text is copied into a 30-byte buffer padded with zeros.
                    item.setAddress(new byte[]{versionBytes[0], versionBytes[1], 0x00});
                    System.arraycopy(version.getBytes(), 0, buf, 0, version.getBytes().length);
                    item.setVersion(buf);
                    if (ItemRegistry.getInstance() != null)
                        ItemRegistry.getInstance().nodeMap.put(id, item);
                    LogUtil.logInfo("", MessageBuilder.create("analyseVersionData-TPMS processID:").append(new String(buf)).toString());
                    // Keys 8 to 12 take one, two, two, one and one bytes, the same sizes
                    // fillGroup2 seeds them with.
                    swapValue(values, update, 8, new byte[]{data[8]});
                    swapValue(values, update, 9, new byte[]{data[9], data[10]});
                    swapValue(values, update, 10, new byte[]{data[11], data[12]});
                    swapValue(values, update, 11, new byte[]{data[13]});
                    swapValue(values, update, 12, new byte[]{data[14]});
                    sendChanges(update, id);
                }
            } else if ((data[3] % 13) == 0) {
                if (handler.hasMessages(2)) {
                    ackRetries = 4;
                    handler.removeMessages(2);
                }
                HashMap<Integer, byte[]> values = dataTable.get(id);
                if (values != null) {
                    HashMap<Integer, byte[]> update = new HashMap<Integer, byte[]>();
                    // For example, data[3] = 26 gives two channels, and the second one starts at 9
                    // + 13 = 22. channelMaps.size() caps the count, and only the first eight bytes
                    // of each 13-byte slot are read.
                    int channelCount = Math.min(data[3] / 13, channelMaps.size());
                    // each channel occupies 13 bytes starting at offset 9
                    for (int i = 0; i < channelCount; i++) {
                        int[] map = channelMaps.get(i);
                        byte[] keySlot = keyTables.get(i);
                        swapValue(values, update, map[0], new byte[]{data[9 + 13 * i]});
                        swapValue(values, update, map[1], new byte[]{data[10 + 13 * i], data[11 + 13 * i]});
                        // map[2] gets a two-byte value whose high byte is zero.
                        swapValue(values, update, map[2], new byte[]{0x00, data[12 + 13 * i]});
                        byte alarm = data[13 + 13 * i];
                        // Time-sync entries change only on a transition. A byte equal to the
                        // stored value neither writes nor touches timeSyncPackets; otherwise a
                        // nonzero byte creates the packet and zero removes it.
                        if (!Arrays.equals(new byte[]{alarm}, values.get(map[3]))) {
                            swapValue(values, update, map[3], new byte[]{alarm});
                            updateTimeSync(keySlot[0], (alarm != 0x00), keySlot[0]);
                        }
                        byte remote = data[14 + 13 * i];
                        if (!Arrays.equals(new byte[]{remote}, values.get(map[4]))) {
                            swapValue(values, update, map[4], new byte[]{remote});
                            // The remote entry is stored under keySlot[1] either way. The packet's
                            // second byte is keySlot[1] when remote is 1 and keySlot[2] for any
                            // other nonzero value.
                            updateTimeSync(keySlot[1], (remote != 0x00), (byte) ((remote == 0x01) ? keySlot[1] : keySlot[2]));
                        }
                        byte lowBattery = data[15 + 13 * i];
                        if (!Arrays.equals(new byte[]{lowBattery}, values.get(map[5]))) {
                            swapValue(values, update, map[5], new byte[]{lowBattery});
                            updateTimeSync(keySlot[3], (lowBattery != 0x00), keySlot[3]);
                        }
                        swapValue(values, update, map[6], new byte[]{data[16 + 13 * i]});
                    }
                    sendChanges(update, id);
                }
            }
        }
    }
    /**
     * Sends an empty, checksummed request as function 1 with a 300 timeout, and sets message 1 to
     * fire after 1000 ms. handleOtherMessage calls this again until connectRetries reaches 3, so
     * starting from 0 one cycle sends at most three requests unless a reply cancels it.
     */
    public final void sendStatusRequest(int id) {
        byte[] init = new byte[]{};
        appendChecksum(init);
        sendRaw(id, 1, init, 300);
        Message pollMsg = new Message();
        pollMsg.what = 1;
        pollMsg.obj = id;
        handler.sendMessageDelayed(pollMsg, 1000);
    }
    /**
     * The output is sized at six bytes per entry, and each chunk is placed at index times its own
     * length, so entries are expected to be six bytes long. For example, two chunks give 12 bytes
     * at offsets 0 and 6, in the map's key order.
     */
    @Override
    public byte[] getExtraData() {
        byte[] bytes = new byte[6 * dataChunks.size()];
        int index = 0;
        for (String key : dataChunks.keySet()) {
            if (dataChunks.get(key) != null) {
                System.arraycopy(dataChunks.get(key), 0, bytes, index * dataChunks.get(key).length, dataChunks.get(key).length);
                index++;
            }
        }
        return bytes;
    }
    /**
     * Builds the per-device map that buildPacket reads as versionTable.get(id).get(length) to get
     * a channel id. The nested MapPutUtil.putAndReturn calls insert entries as they unwind, and
     * each result feeds the call around it.
     */
    @Override
    public void cacheGroup4(int deviceId) {
        HashMap<Integer, Integer> stateBits = new HashMap<>();
        stateBits.put(MapPutUtil.putAndReturn(8303, stateBits,
                MapPutUtil.putAndReturn(8302, stateBits,
                MapPutUtil.putAndReturn(7, stateBits,
                MapPutUtil.putAndReturn(6, stateBits,
                MapPutUtil.putAndReturn(5, stateBits,
                MapPutUtil.putAndReturn(4, stateBits, MapPutUtil.putAndReturn(3, stateBits, MapPutUtil.putAndReturn(2, stateBits, MapPutUtil.putAndReturn(1, stateBits, MapPutUtil.putAndReturn(0, stateBits, 0, 1), 2), 3), 4), 5), 6), 7), 13),
                14), 24), 24);
        Integer lastKey;
        Integer lastValue;
        // Which entries are added depends on whether MainService's device-id map knows deviceId.
        // MainService.getInstance() is used here without a null test, so the service must be
        // running.
        if (MainService.getInstance().getDeviceIdMap().containsKey(deviceId)) {
            lastKey = MapPutUtil.putAndReturn(16638, stateBits, MapPutUtil.putAndReturn(16637, stateBits, MapPutUtil.putAndReturn(16636, stateBits, MapPutUtil.putAndReturn(16635, stateBits, 8192, 8193), 8194), 4352),
                    8196);
            lastValue = 16639;
        } else {
            lastKey = MapPutUtil.putAndReturn(2, stateBits,
                    MapPutUtil.putAndReturn(1, stateBits,
                    MapPutUtil.putAndReturn(0, stateBits,
                    MapPutUtil.putAndReturn(5, stateBits, MapPutUtil.putAndReturn(4, stateBits, MapPutUtil.putAndReturn(3, stateBits, MapPutUtil.putAndReturn(2, stateBits, MapPutUtil.putAndReturn(1, stateBits, 8, 9), 10), 11), 12), 8192),
                    8193), 8194), 8196);
            lastValue = 3;
        }
        stateBits.put(lastKey, lastValue);
        versionTable.put(deviceId, stateBits);
    }
    /**
     * Builds an 11-byte packet: 00, clear, 01 00 80 03 00, then a four-byte count of seconds in
     * local standard time. That count is UTC milliseconds plus the zone's raw offset, which leaves
     * out daylight saving, so at UTC+8 it adds 28,800 seconds. An enabled call replaces any packet
     * under key, and a disabled one removes it.
     */
    public final void updateTimeSync(byte key, boolean enabled, byte clear) {
        if (enabled) {
            byte[] tsBytes = ByteUtils.intToBytes((int) ((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000));
            byte[] timeSyncPacket = new byte[]{(byte) 0x00, clear, (byte) 0x01, (byte) 0x00, (byte) 0x80, (byte) 0x03, (byte) 0x00,
                    tsBytes[0], tsBytes[1], tsBytes[2], tsBytes[3]};
            timeSyncPackets.put(key, timeSyncPacket);
        } else {
            if (timeSyncPackets.containsKey(key)) {
                timeSyncPackets.remove(key);
            }
        }
    }
    /**
     * The frame's id selects the data table and the versionTable entry, and its length field
     * becomes channel_id through the map cacheGroup4 stored. A device without that map, or a
     * length missing from it, fails when the null Integer is unboxed.
     */
    @Override
    public byte[] buildPacket(BasePort sourcePort, BasePort videoChan, DataFrame dataFrame, Frame frame) {
        int index = dataFrame.getId();
        int itemindex = dataFrame.getLength();

        int channel_id = versionTable.get(index).get(itemindex);

        byte[] bytes = dataFrame.getPayload();
        HashMap<Integer, byte[]> values = (HashMap<Integer, byte[]>) getDataTable().get(index);

        // For plain frames, a missing data table returns 15; otherwise the source port decides the
        // route.
        if (!dataFrame.isEncrypted()) {
            HashMap<Integer, byte[]> id_map_values = dataTable.get(index);
            if (id_map_values == null)
                return ByteUtils.shortToBytes(15);
            // Writes from the master port go out on the port registered under channel 6. The
            // method returns 0 even when the service or that port is absent, or when channel_id
            // matches no branch.
            if (sourcePort instanceof BleMasterPort) {
                byte[] response = new byte[0];
                String mac = "";
                if (MainService.getInstance() != null) {
                    if (MainService.getInstance().getChannelPorts().containsKey(6)) {
                        BleMasterPort bleMaterPort = (BleMasterPort) MainService.getInstance()
                                .getChannelPorts().get(6);
                        // Channel 0 connects by address. The six bytes at key 0x104 go through
                        // ByteUtils.byteToHexUpper and are joined without separators, and the
                        // address is recorded with this table id in macToIndex. A missing value,
                        // or one of the wrong length, returns 6.
                        if (channel_id == 0) {
                            if (values.get(0x104) != null && values.get(0x104).length == 6) {
                                for (int j = 0; j < 6; j++) {
                                    byte[] bs = values.get(0x104);
                                    String exchangedByte = ByteUtils.byteToHexUpper(bs[j]);
                                    mac = MessageBuilder.create(mac).append(exchangedByte).toString();
                                }
                            } else {
                                return ByteUtils.shortToBytes(6);
                            }
                            LogUtil.logInfo("", "handleBleSetCtr-蓝牙MAC:" + mac);
                            bleMaterPort.sendCommand("" + mac + "");
                            bleMaterPort.macToIndex.put(mac, index);
                        } else if (channel_id == 1) {
                            int eventCounter = LogUtil.logCount;
                            response = new byte[0];
                            bleMaterPort.lastCmd = "";
                            bleMaterPort.sendBytes(response);
                        } else if (channel_id == 2) {
                            int eventCounter = LogUtil.logCount;
                            // Only a one-byte payload is accepted. It is kept in lastStatus for
                            // the reply to a later 0x03 record.
                            if (bytes.length == 1) {
                                lastStatus = bytes[0];
                                response = new byte[0];
                                if (bytes[0] == (byte) 0xFF) {
                                    response = new byte[0];
                                }
                                bleMaterPort.lastCmd = "";
                                bleMaterPort.sendBytes(response);
                            }
                        } else if (channel_id == 3) {
                            int eventCounter = LogUtil.logCount;
                            response = new byte[0];
                            bleMaterPort.lastCmd = "";
                            bleMaterPort.sendBytes(response);
                        } else if (channel_id == 4) {
                            response = new byte[0];
                            bleMaterPort.lastCmd = "";
                            bleMaterPort.sendBytes(response);
                        } else if (channel_id == 5) {
                            int eventCounter = LogUtil.logCount;
                            // A one-byte payload becomes pendingCommand and is sent as F3 07 05
                            // 01, the byte, then four 0xFF. A later 0x06 status in parseFrames
                            // resets that channel.
                            if (bytes.length == 1) {
                                pendingCommand = bytes[0];

                                response = new byte[]{(byte) 0xF3, (byte) 0x07, (byte) 0x05, (byte) 0x01, bytes[0],
                                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

                                bleMaterPort.lastCmd = "";
                                bleMaterPort.sendBytes(response);
                            }
                        } else if (channel_id == 7) {
                            // Channel 7 starts a scan with the payload as text, with surrounding
                            // whitespace trimmed. Channel 24 disconnects the address recorded for
                            // this table id in indexToMac.
                            bleMaterPort.startScan(new String(bytes).trim());
                        } else if (channel_id == 24) {
                            bleMaterPort.sendCommand("AT+DISCON=" + bleMaterPort.indexToMac.get(index) + "\r\n");
                        }
                    }
                }
                return ByteUtils.shortToBytes(0);
            } else if (sourcePort instanceof SocketCanPort || sourcePort instanceof CanPort) {
                forwardCommand(sourcePort, videoChan, channel_id, dataFrame, frame);
            } else if (sourcePort instanceof Rs4851Port) {
                // RS-485 write header: F5, function 06, bytes 2 and 3 of
                // ByteUtils.intToBytes(channel_id), 00, then the payload length cast to a byte, so
                // a 300-byte payload would show as 44.
                sendWithTimeout(sourcePort, videoChan,
                        new byte[]{(byte) 0xF5, (byte) 0x06, (byte) ByteUtils.intToBytes(channel_id)[2],
                                (byte) ByteUtils.intToBytes(channel_id)[3], (byte) 0x00, (byte) dataFrame.getPayload().length},
                        channel_id, dataFrame, frame);
                return null;
            }
        } else {
            // For encrypted frames, only CanPort (not SocketCanPort) forwards, RS-485 uses
            // function 0x10 in the same header, and any other port returns 3.
            if (sourcePort instanceof CanPort) {
                forwardCommand(sourcePort, videoChan, channel_id, dataFrame, frame);
                return null;
            } else if (sourcePort instanceof Rs4851Port) {
                sendWithTimeout(sourcePort, videoChan,
                        new byte[]{(byte) 0xF5, (byte) 0x10, (byte) ByteUtils.intToBytes(channel_id)[2],
                                (byte) ByteUtils.intToBytes(channel_id)[3], (byte) 0x00, (byte) dataFrame.getPayload().length},
                        channel_id, dataFrame, frame);
                return null;
            }
            return ByteUtils.shortToBytes(3);
        }
        return null;
    }

    /**
     * Always reports false, whatever the index.
     */
    @Override
    public boolean checkState(int i) {
        return false;
    }

    /**
     * Group 1 gets no defaults.
     */
    @Override
    public void fillGroup1(int i, HashMap<Integer, byte[]> hashMap) {

    }

    /**
     * Marks the source as connected, then routes by tableIndex. Table 0 is CAN data: its length
     * field selects one of five layouts, decoded into table 8389376. Table 6 goes to parseFrames,
     * and any other table goes to handleResponse; in both of those, key is the table id.
     */
    @Override
    public void sendData(int tableIndex, int key, int length, byte[] dataIn) {
        updateConnectState(tableIndex, key, true);
        if (tableIndex == 0) {
            if (length == 1609) {//0x0649
                HashMap<Integer, byte[]> tmp = new HashMap<Integer, byte[]>();
                HashMap<Integer, byte[]> values = dataTable.get(8389376);
                if (values == null)
                    return;
                // These byte fields are offset by 0x37: dataIn[0] = 0x50 (80) stores {0x00, 25}.
                // Values below 0x37 wrap when cast, so 0x30 becomes 0xF9.
                swapValue(values, tmp, 4104, new byte[]{0x00, (byte) (((int) dataIn[0] & 0xff) - 0x37)});
                // Flag fields are taken with shift and mask. For dataIn[1] = 0xAA, the five fields
                // below give 1, 1, 1, 0 and 1.
                swapValue(values, tmp, 4122, new byte[]{(byte) (((int) dataIn[1] >> 1) & 0x03)});
                swapValue(values, tmp, 4111, new byte[]{(byte) (((int) dataIn[1] >> 3) & 0x01)});
                swapValue(values, tmp, 4121, new byte[]{(byte) (((int) dataIn[1] >> 5) & 0x01)});
                swapValue(values, tmp, 4112, new byte[]{(byte) (((int) dataIn[1] >> 6) & 0x01)});
                swapValue(values, tmp, 4120, new byte[]{(byte) (((int) dataIn[1] >> 7) & 0x01)});
                // Keeps the low nine bits of the short that ByteUtils.bytesToShort builds from
                // dataIn[1] and dataIn[2].
                swapValue(values, tmp, 4103, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{dataIn[1], dataIn[2]}) & 0x01ff)));
                swapValue(values, tmp, 4106, new byte[]{0x00, (byte) (((int) dataIn[3] & 0xff) - 0x37)});
                swapValue(values, tmp, 4125, new byte[]{(byte) (((int) dataIn[4] >> 1) & 0x03)});
                swapValue(values, tmp, 4113, new byte[]{(byte) (((int) dataIn[4] >> 3) & 0x03)});
                swapValue(values, tmp, 4124, new byte[]{(byte) (((int) dataIn[4] >> 5) & 0x01)});
                swapValue(values, tmp, 4114, new byte[]{(byte) (((int) dataIn[4] >> 6) & 0x01)});
                swapValue(values, tmp, 4123, new byte[]{(byte) (((int) dataIn[4] >> 7) & 0x01)});
                swapValue(values, tmp, 4105, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{dataIn[4], dataIn[5]}) & 0x01ff)));
                swapValue(values, tmp, 4108, new byte[]{0x00, (byte) (((int) dataIn[6] & 0xff) - 0x37)});
                swapValue(values, tmp, 4128, new byte[]{(byte) (((int) dataIn[7] >> 1) & 0x03)});
                swapValue(values, tmp, 4115, new byte[]{(byte) (((int) dataIn[7] >> 3) & 0x03)});
                swapValue(values, tmp, 4127, new byte[]{(byte) (((int) dataIn[7] >> 5) & 0x01)});
                swapValue(values, tmp, 4116, new byte[]{(byte) (((int) dataIn[7] >> 6) & 0x01)});
                swapValue(values, tmp, 4126, new byte[]{(byte) (((int) dataIn[7] >> 7) & 0x01)});
                sendChanges(tmp, 8389376);
            } else if (length == 1610) {//0x064a
                HashMap<Integer, byte[]> tmp = new HashMap<Integer, byte[]>();
                HashMap<Integer, byte[]> values = dataTable.get(8389376);
                if (values == null)
                    return;
                // Here the nine-bit values sit at bits 7 to 15 of the short, so >> 7 then & 0x1FF
                // turns 0x0180 into 3. For a negative short, the sign extension is masked away.
                swapValue(values, tmp, 4107, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{dataIn[0], dataIn[1]}) >> 7) & 0x01ff)));
                // The same 0x37 offset, applied to the low byte of the short shifted right by
                // seven.
                swapValue(values, tmp, 4110, new byte[]{0x00, (byte) ((byte) (((int) (ByteUtils.bytesToShort(new byte[]{dataIn[1], dataIn[2]}) >> 7)) & 0xff) - 0x37)});
                swapValue(values, tmp, 4131, new byte[]{(byte) (((int) dataIn[2] >> 1) & 0x03)});
                swapValue(values, tmp, 4117, new byte[]{(byte) (((int) dataIn[2] >> 3) & 0x03)});
                swapValue(values, tmp, 4118, new byte[]{(byte) (((int) dataIn[2] >> 5) & 0x01)});
                swapValue(values, tmp, 4129, new byte[]{(byte) (((int) dataIn[2] >> 6) & 0x01)});
                swapValue(values, tmp, 4109, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{dataIn[2], dataIn[3]}) & 0x01ff)));
                swapValue(values, tmp, 4130, new byte[]{(byte) (((int) dataIn[4] >> 7) & 0x01)});
                swapValue(values, tmp, 4132, new byte[]{(byte) 0x00, (byte) (((byte) (((int) (ByteUtils.bytesToShort(new byte[]{dataIn[4], dataIn[5]}) >> 7)) & 0xff) - 0x37))});
                swapValue(values, tmp, 4136, new byte[]{(byte) (((int) dataIn[5]) & 0x03)});
                swapValue(values, tmp, 4137, new byte[]{(byte) (((int) dataIn[5] >> 2) & 0x03)});
                swapValue(values, tmp, 4138, new byte[]{(byte) (((int) dataIn[5] >> 4) & 0x01)});
                swapValue(values, tmp, 4139, new byte[]{(byte) (((int) dataIn[5] >> 5) & 0x01)});
                swapValue(values, tmp, 4140, new byte[]{(byte) (((int) dataIn[5] >> 6) & 0x01)});
                swapValue(values, tmp, 4133, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{dataIn[6], dataIn[7]}) >> 7) & 0x01ff)));
                swapValue(values, tmp, 4141, new byte[]{(byte) (((int) dataIn[7]) & 0x03)});
                swapValue(values, tmp, 4142, new byte[]{(byte) (((int) dataIn[7] >> 2) & 0x03)});
                swapValue(values, tmp, 4143, new byte[]{(byte) (((int) dataIn[7] >> 4) & 0x01)});
                swapValue(values, tmp, 4144, new byte[]{(byte) (((int) dataIn[7] >> 5) & 0x01)});
                swapValue(values, tmp, 4145, new byte[]{(byte) (((int) dataIn[7] >> 6) & 0x01)});

                sendChanges(tmp, 8389376);
            } else if (length == 1611) {//0x064b
                HashMap<Integer, byte[]> tmp = new HashMap<Integer, byte[]>();
                HashMap<Integer, byte[]> values = dataTable.get(8389376);
                if (values == null)
                    return;
                swapValue(values, tmp, 4134, new byte[]{0x00, (byte) (((int) dataIn[0] & 0xff) - 0x37)});
                swapValue(values, tmp, 4135, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{dataIn[1], dataIn[2]}) >> 7) & 0x01ff)));
                swapValue(values, tmp, 4149, new byte[]{(byte) 0x00, (byte) (((byte) (((int) (ByteUtils.bytesToShort(new byte[]{dataIn[2], dataIn[3]}) >> 7)) & 0xff) - 0x37))});
                swapValue(values, tmp, 4151, new byte[]{(byte) (((int) dataIn[3] >> 5) & 0x03)});
                swapValue(values, tmp, 4152, new byte[]{(byte) (((int) dataIn[3] >> 3) & 0x03)});
                swapValue(values, tmp, 4153, new byte[]{(byte) (((int) dataIn[3] >> 2) & 0x01)});
                swapValue(values, tmp, 4154, new byte[]{(byte) (((int) dataIn[3] >> 1) & 0x01)});
                swapValue(values, tmp, 4155, new byte[]{(byte) (((int) dataIn[3]) & 0x01)});
                swapValue(values, tmp, 4150, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{dataIn[4], dataIn[5]}) >> 7) & 0x01ff)));
                swapValue(values, tmp, 4157, new byte[]{(byte) 0x00, (byte) (((byte) (((int) (ByteUtils.bytesToShort(new byte[]{dataIn[5], dataIn[6]}) >> 7)) & 0xff) - 0x37))});
                swapValue(values, tmp, 4159, new byte[]{(byte) (((int) dataIn[6] >> 5) & 0x03)});
                swapValue(values, tmp, 4160, new byte[]{(byte) (((int) dataIn[6] >> 3) & 0x03)});
                swapValue(values, tmp, 4161, new byte[]{(byte) (((int) dataIn[6] >> 2) & 0x01)});
                swapValue(values, tmp, 4162, new byte[]{(byte) (((int) dataIn[6] >> 1) & 0x01)});
                swapValue(values, tmp, 4163, new byte[]{(byte) (((int) dataIn[6]) & 0x01)});
                sendChanges(tmp, 8389376);
            } else if (length == 1645) {//0x066d
                HashMap<Integer, byte[]> tmp = new HashMap<Integer, byte[]>();
                HashMap<Integer, byte[]> values = dataTable.get(8389376);
                if (values == null)
                    return;
                swapValue(values, tmp, 4158, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{dataIn[0], dataIn[1]}) >> 7) & 0x01ff)));
                swapValue(values, tmp, 4165, new byte[]{(byte) 0x00, (byte) (((byte) (((int) (ByteUtils.bytesToShort(new byte[]{dataIn[1], dataIn[2]}) >> 7)) & 0xff) - 0x37))});
                swapValue(values, tmp, 4167, new byte[]{(byte) (((int) dataIn[2] >> 5) & 0x03)});
                swapValue(values, tmp, 4168, new byte[]{(byte) (((int) dataIn[2] >> 3) & 0x03)});
                swapValue(values, tmp, 4169, new byte[]{(byte) (((int) dataIn[2] >> 2) & 0x01)});
                swapValue(values, tmp, 4170, new byte[]{(byte) (((int) dataIn[2] >> 1) & 0x01)});
                swapValue(values, tmp, 4171, new byte[]{(byte) (((int) dataIn[2]) & 0x01)});
                swapValue(values, tmp, 4166, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{dataIn[4], dataIn[5]}) >> 7) & 0x01ff)));
                swapValue(values, tmp, 4173, new byte[]{(byte) 0x00, (byte) (((int) dataIn[3] & 0xff) - 0x37)});
                swapValue(values, tmp, 4175, new byte[]{(byte) (((int) dataIn[5] >> 5) & 0x03)});
                swapValue(values, tmp, 4176, new byte[]{(byte) (((int) dataIn[5] >> 3) & 0x03)});
                swapValue(values, tmp, 4177, new byte[]{(byte) (((int) dataIn[5] >> 2) & 0x01)});
                swapValue(values, tmp, 4178, new byte[]{(byte) (((int) dataIn[5] >> 1) & 0x01)});
                swapValue(values, tmp, 4179, new byte[]{(byte) (((int) dataIn[5]) & 0x01)});
                swapValue(values, tmp, 4174, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{dataIn[6], dataIn[7]}) >> 7) & 0x01ff)));
                sendChanges(tmp, 8389376);
            } else if (length == 1654) {//0x0676
                // The low nibble of dataIn[0] selects the channel map, and a value past the end of
                // channelMaps returns without writing. dataIn[2] supplies five bit fields spread
                // over map[0] and map[3] to map[6], bytes 4 and 5 go to map[1] unchanged, and
                // map[2] is given an empty value.
                int tm = ((int) dataIn[0]) & 0x0f;
                byte rear = dataIn[1];
                byte front = (byte) (((int) dataIn[2]) & 0x03);
                byte rear_p = (byte) ((((int) dataIn[2]) >> 2) & 0x03);
                byte front_p = (byte) ((((int) dataIn[2]) >> 4) & 0x01);
                byte rear_reverse = (byte) ((((int) dataIn[2]) >> 5) & 0x01);
                byte front_reverse = (byte) ((((int) dataIn[2]) >> 6) & 0x01);
                ByteUtils.bytesToShort(new byte[]{dataIn[4], dataIn[5]});
                if (tm >= channelMaps.size())
                    return;
                int[] map = channelMaps.get(tm);

                HashMap<Integer, byte[]> values_m = dataTable.get(8389376);
                if (values_m == null)
                    return;

                HashMap<Integer, byte[]> tmp = new HashMap<Integer, byte[]>();
                swapValue(values_m, tmp, map[0], new byte[]{(byte) ((int) front_reverse)});
                swapValue(values_m, tmp, map[1], new byte[]{dataIn[4], dataIn[5]});
                swapValue(values_m, tmp, map[2], new byte[]{});
                swapValue(values_m, tmp, map[3], new byte[]{(byte) ((int) front_p)});
                swapValue(values_m, tmp, map[4], new byte[]{(byte) ((int) rear_p)});
                swapValue(values_m, tmp, map[5], new byte[]{(byte) ((int) rear_reverse)});
                swapValue(values_m, tmp, map[6], new byte[]{(byte) ((int) front)});
                sendChanges(tmp, 8389376);
            }
        } else if (tableIndex == 6) {
            parseFrames(key, dataIn);
        } else {
            handleResponse(key, dataIn);
        }
    }

    /**
     * Defaults for keys 0x0100 to 0x0106 and 0x0200. The six zero bytes at 0x0104 pass
     * buildPacket's length check for channel 0.
     */
    @Override
    public void fillGroup3(int i, HashMap<Integer, byte[]> hashMap) {
        hashMap.put(0x0100, new byte[]{0x32});
        hashMap.put(0x0101, new byte[]{0x00});
        hashMap.put(0x0102, new byte[]{0x3C});
        hashMap.put(0x0103, new byte[]{0x00});
        hashMap.put(0x0104, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        hashMap.put(0x0105, new byte[]{0x00});
        hashMap.put(0x0106, new byte[]{0x00});
        hashMap.put(0x0200, new byte[]{0x00});
    }

    /**
     * Shuts down both executors and nulls them, so a later connect on id 6 can build a fresh
     * pollScheduler.
     */
    @Override
    public void release() {
        super.release();
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        if (pollScheduler != null) {
            pollScheduler.shutdown();
            pollScheduler = null;
        }
        instance = null;
    }

    /**
     * Seeds keys 0x1000 to 0x1053 with one-byte zeros, two-byte 0xFFFF or four-byte 0xFFFFFFFF,
     * the same fills fillDefaults writes back. This covers the characteristicIds slots 0x1003 to
     * 0x1006 and key 0x1001, which parseFrames reads.
     */
    @Override
    public void fillGroup0(int i, HashMap<Integer, byte[]> hashMap) {
        for (int j = 0x1000; j <= 0x1002; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        for (int j = 0x1003; j <= 0x1006; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x1007; j <= 0x100E; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x100F; j <= 0x1023; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        for (int j = 0x1024; j <= 0x1027; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x1028; j <= 0x1031; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        for (int j = 0x1032; j <= 0x1034; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x1035; j <= 0x1036; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x1037; j <= 0x103B; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        hashMap.put(0x103C, new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
        for (int j = 0x103D; j <= 0x103E; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x103F; j <= 0x1043; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        hashMap.put(0x1044, new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
        for (int j = 0x1045; j <= 0x1046; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x1047; j <= 0x104B; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        hashMap.put(0x104C, new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
        for (int j = 0x104D; j <= 0x104E; j++) {
            hashMap.put(j, new byte[]{(byte)0xFF, (byte)0xFF});
        }
        for (int j = 0x104F; j <= 0x1053; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        // Starts the time-sync list over with one enabled packet under key 1.
        timeSyncPackets.clear();
        updateTimeSync((byte) 1, true, (byte) 1);
    }

    /**
     * Zero defaults for keys 0 to 0x18: key 7 is 20 bytes and key 6 is four. Keys 8 to 12 use the
     * sizes handleResponse writes in its version reply.
     */
    @Override
    public void fillGroup2(int i, HashMap<Integer, byte[]> hashMap) {
        for (int j = 0x0000; j <= 0x0005; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
        hashMap.put(0x0006, new byte[]{0x00, 0x00, 0x00, 0x00});
        hashMap.put(0x0007, new byte[]{
                0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00});
        hashMap.put(0x0008, new byte[]{0x00});
        hashMap.put(0x0009, new byte[]{0x00, 0x00});
        hashMap.put(0x000A, new byte[]{0x00, 0x00});
        for (int j = 0x000B; j <= 0x0018; j++) {
            hashMap.put(j, new byte[]{0x00});
        }
    }

    /**
     * Answers only ranges that start at 0x0201. Each stored time-sync packet fills an 11-byte slot
     * in the map's iteration order, so an empty map sends a zero-length payload.
     */
    @Override
    public void onPacketReceived(BasePort port, PositionRange packetRange, Frame frame) {
        if (packetRange.getStartOffset() == 0x0201) {
            byte[] bytes = new byte[timeSyncPackets.size() * 11];
            int index = 0;
            for (byte key : timeSyncPackets.keySet()) {
                byte[] packet = timeSyncPackets.get(key);
                if (packet != null) {
                    System.arraycopy(packet, 0, bytes, index * 11, packet.length);
                    index++;
                }
            }

            sendRequest(port, new DataPacket(packetRange, (short)0x0000, (short)0x0001, bytes), frame);
        }
    }

    /**
     * Returns null for an id that was never mapped.
     */
    @Override
    public Integer getFlag(int id) {
        return flagTable.get(id);
    }

    /**
     * Takes the first id of ack group 0 and assigns it to the five CAN layouts sendData decodes.
     * With no such id, flagTable is returned unchanged.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        HashMap<Integer, List<Integer>> ids = getAckMap();
        if (ids != null) {
            List<Integer> nids = ids.get(0);
            if (nids != null && !nids.isEmpty()) {
                flagTable.put(1609, nids.get(0));
                flagTable.put(1610, nids.get(0));
                flagTable.put(1611, nids.get(0));
                flagTable.put(1645, nids.get(0));
                flagTable.put(1654, nids.get(0));
            }
        }
        return flagTable;
    }

    /**
     * Connection ids 1 to 4 start a status poll on connect. On disconnect, those ids call
     * fillCache for groups 1, 0 and 2 on that channel. Every disconnect drops the channel's node
     * from ItemRegistry.
     */
    @Override
    public void onConnectChanged(int id, int channel, boolean enabled) {
        boolean eoi = (id == 1 || id == 2 ||
                id == 3 || id == 4) ? true : false;
        if (enabled) {
            if (eoi) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                timeSyncPackets.clear();
                connectRetries = 0;
                sendStatusRequest(channel);
            }
            if (id == 6) {
                if (pollScheduler == null) {
                    // One worker runs HeartbeatTask 10 ms after creation, then with 8000 ms
                    // between the end of one run and the start of the next. The null test keeps a
                    // single scheduler until release.
                    pollScheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(""));
                    pollScheduler.scheduleWithFixedDelay(new HeartbeatTask(this), 10, 8000, TimeUnit.MILLISECONDS);
                }
            }
        } else {
            if (ItemRegistry.getInstance() != null)
                ItemRegistry.getInstance().nodeMap.remove(channel);
            if (eoi) {
                fillCache(1, channel);
                fillCache(0, channel);
                fillCache(2, channel);
            }
        }
    }

    /**
     * Ignores category and id, and returns the commandBuffer field itself with a 1000 timeout.
     */
    @Override
    public CommandEntry getResponse(int category, int id) {
        appendChecksum(commandBuffer);
        CommandEntry entry = new CommandEntry();
        entry.timeout = 1000;
        entry.data = commandBuffer;
        return entry;
    }
    /**
     * 0x1000 is the first key fillGroup0 seeds.
     */
    @Override
    public Integer getPrimaryId() {
        return 0x1000;
    }
    /**
     * Message 1 is the status-poll retry and message 2 is the command resend. Both carry the table
     * id as an Integer in obj.
     */
    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case 1:
                int id = (Integer) msg.obj;
                connectRetries++;
                if (connectRetries < 3) {
                    sendStatusRequest(id);
                } else {
                    connectRetries = 0;
                }
                break;
            case 2:
                int id2 = (Integer) msg.obj;
                ackRetries++;
                // Resends up to three times, 150 ms apart, while ackRetries is 1 to 3. The fourth
                // tick resets the counter, and the cycle waits for another 0x10 reply to restart
                // it.
                if (ackRetries < 4) {
                    appendChecksum(commandBuffer);
                    sendRaw(id2, 0, commandBuffer, 300);
                    Message m = new Message();
                    m.what = 2;
                    m.obj = id2;
                    handler.sendMessageDelayed(m, 150);
                } else {
                    ackRetries = 0;
                }
                break;
        }
    }
}
