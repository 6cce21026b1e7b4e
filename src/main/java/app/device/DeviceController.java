/*
 * Turns incoming frames from two devices, 0x4500 and 0x4501, into item values in each device's
 * dataTable map, and sends requests back to them. sendData switches on the message id and decodes
 * each payload. Replies that span frames on 0x4B8/0x4B9 come as a first frame carrying a command
 * type and total length, which is stored per device, then a continuation frame that is merged and
 * decoded. On connect, onConnectChanged starts a request that scheduleRetry repeats through
 * delayed handler messages until a version reply cancels it or handleOtherMessage has counted
 * three; the parsed version then picks the value sent by sendModeSetting. Status bits and the
 * enabled flag become codes that sendStatusPacket writes into item 0x1001, all through per-device
 * HashMaps on the one instance from getInstance.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.support.LogUtil;
import app.util.ByteUtils;
import model.DeviceNode;
import device.base.BaseDevice;
import device.base.BasePort;
import device.codes.DeviceTables;
import command.CommandEntry;
import command.ItemRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends BaseDevice, whose dataTable, versionTable, flagTable and handler the methods below read
 * and write; every per-device map here is keyed by device id.
 */
public class DeviceController extends BaseDevice {

    /**
     * Set true on a type-0 connect and false on any disconnect; sendStatusPacket adds code 1001
     * while it is false.
     */
    public HashMap<Integer, Boolean> enabledFlags = new HashMap<>();

    /**
     * Six 3-bit status fields per device from 0x4B4/0x4B5 frames; reset to zeros on disconnect,
     * where no field equals 3 or 4, so no status codes are reported.
     */
    public HashMap<Integer, byte[]> statusPayloads = new HashMap<>();

    /**
     * First frame of a reply whose command type is neither the 19-byte version nor the 6-byte type
     * 17, kept until its continuation frame is merged.
     */
    public HashMap<Integer, byte[]> pendingPayloads = new HashMap<>();

    /**
     * First frame of a command-type-0 reply with total length 19, completed into a version string
     * by the kind-1 branch.
     */
    public HashMap<Integer, byte[]> versionPayloads = new HashMap<>();

    /**
     * First frame of a command-type-17 reply with total length 6.
     */
    public HashMap<Integer, byte[]> otherPayloads = new HashMap<>();

    /**
     * Type from the latest kind-0 frame; a continuation frame is decoded by this value and dropped
     * if none is stored.
     */
    public HashMap<Integer, Integer> commandTypes = new HashMap<>();

    /**
     * Number of request resends, set to 0 on a type-0 connect and capped by handleOtherMessage.
     */
    public HashMap<Integer, Integer> retryCounts = new HashMap<>();

    /**
     * Bit 0 of payload[7] from the last 0x4B0/0x4B1 frame, added as 64 to item 0x1005.
     */
    public HashMap<Integer, Byte> powerLevels = new HashMap<>();

    //通过单例模式隔绝实例化操作
    public static volatile DeviceController instance;

    /**
     * Double-checked locking on the volatile field builds one instance and presets both device
     * ids, so sendStatusPacket finds a flag and a status array for them before any connect event.
     * Both ids start with the same zeroed array; later writes put a new array in place rather than
     * changing it.
     */
    public static DeviceController getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceController.class) {
                if (instance == null) {
                    instance = new DeviceController(context);
                    instance.enabledFlags.put(0x4500, false);
                    instance.enabledFlags.put(0x4501, false);
                    byte[] bytes = new byte[6];
                    instance.statusPayloads.put(0x4500, bytes);
                    instance.statusPayloads.put(0x4501, bytes);
                }
            }
        }
        return instance;
    }

    public DeviceController(Context context) {
        super(context);
    }

    @Override
    public Integer getPrimaryId() {
        return 0x1000;
    }

    @Override
    public List<Byte> buildCommand(int id) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame frame) {
        // Stores the frame through setData and returns shortToBytes(0) whatever the frame holds.
        setData(frame.getId(), frame.getLength(), frame.getPayload());
        return ByteUtils.shortToBytes(0);
    }

    @Override
    public CommandEntry getResponse(int id, int length) {
        return null;
    }

    @Override
    public void release() {
        super.release();
        // Clearing the field makes the next getInstance build and preset a fresh controller.
        instance = null;
    }

    @Override
    public List<Byte> getHeader() {
        // A new fixed list is built on every call; negative literals are the signed form of bytes
        // above 127.
        List<Byte> header = new ArrayList();
        header.add((byte) 2);
        header.add((byte) 0);
        header.add((byte) 0);
        header.add((byte) 4);
        header.add((byte) -80);
        header.add((byte) 0);
        header.add((byte) 0);
        header.add((byte) 4);
        header.add((byte) -79);
        header.add((byte) 2);
        header.add((byte) 0);
        header.add((byte) 0);
        header.add((byte) 4);
        header.add((byte) -76);
        header.add((byte) 0);
        header.add((byte) 0);
        header.add((byte) 4);
        header.add((byte) -75);
        return header;
    }

    @Override
    public List<Byte> getByteList() {
        // Casts such as (byte) 160 wrap to negative values, so the list holds signed bytes; a new
        // list is built on every call.
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 2);
        byteList.add((byte) 24);
        byteList.add((byte) 160);
        byteList.add((byte) 247);
        byteList.add((byte) 131);
        byteList.add((byte) 24);
        byteList.add((byte) 160);
        byteList.add((byte) 247);
        byteList.add((byte) 132);
        byteList.add((byte) 2);
        byteList.add((byte) 0);
        byteList.add((byte) 0);
        byteList.add((byte) 6);
        byteList.add((byte) 0);
        byteList.add((byte) 0);
        byteList.add((byte) 0);
        byteList.add((byte) 6);
        byteList.add((byte) 1);
        byteList.add((byte) 2);
        byteList.add((byte) 0);
        byteList.add((byte) 0);
        byteList.add((byte) 4);
        byteList.add((byte) 184);
        byteList.add((byte) 0);
        byteList.add((byte) 0);
        byteList.add((byte) 4);
        byteList.add((byte) 185);
        return byteList;
    }

    @Override
    public byte[] buildPacket(BasePort port_sender, BasePort port_recipient, DataFrame frame, Frame cmd) {
        int frame_ID = frame.getId();
        int frame_LENGTH = frame.getLength();
        // versionTable is looked up first by frame id and then by frame length; cacheGroup4
        // installs one inner map per id.
        int command_type = versionTable.get(frame_ID).get(frame_LENGTH);
        // Only SocketCanPort or CanPort senders are forwarded, returning null; any other sender
        // gets shortToBytes(3) and nothing is forwarded.
        if (port_sender instanceof SocketCanPort || port_sender instanceof CanPort) {
            forwardCommand(port_sender, port_recipient, command_type, frame, cmd);
            return null;
        } else {
            return ByteUtils.shortToBytes(3);
        }
    }

    @Override
    public void handleOtherMessage(Message message) {
        int what = message.what;
        // Messages 1 and 2 are the delayed posts from scheduleRetry. Connect sends once at count
        // 0, the messages that raise the count to 1 and 2 resend, and the one reaching 3 stops, so
        // at most three requests go out. An id with no count also ends the chain.
        if (what == 1 || what == 2) {
            int id = message.arg1;
            Integer count = this.retryCounts.get(id);
            if (count != null) {
                int newCount = count.intValue() + 1;
                this.retryCounts.put(id, Integer.valueOf(newCount));
                if (newCount < 3) {
                    scheduleRetry(id);
                }
            }
        }
    }

    @Override
    public void fillGroup0(int id, HashMap<Integer, byte[]> map) {
        // Item 0x1001 uses the layout sendStatusPacket writes, four-byte codes at offset 4 of
        // 16-byte slots, preset with 1001 so a device starts reported as not enabled. Items 0x1002
        // to 0x1007 are the one-byte values the 0x4B0 and 0x4B4 handlers fill.
        map.put(0x1000, new byte[1]);
        byte[] slots = new byte[160];
        System.arraycopy(ByteUtils.intToBytes(1001), 0, slots, 4, 4);
        map.put(0x1001, slots);

        for (int item = 0x1002; item <= 0x1007; item++) {
            map.put(item, new byte[1]);
        }
    }

    @Override
    public void fillGroup1(int id, HashMap<Integer, byte[]> map) {
        for (int item = 0x1100; item <= 0x1105; item++) {
            map.put(item, new byte[1]);
        }
    }

    @Override
    public void fillGroup2(int id, HashMap<Integer, byte[]> map) {
        // Items 0x0000 to 0x0008 hold one byte and 0x0009 six, matching what the continuation
        // branch and handleCommandResult write into items 0, 1, 2 and 9.
        for (int item = 0x0000; item <= 0x0008; item++) {
            map.put(item, new byte[1]);
        }
        map.put(0x0009, new byte[6]);
    }

    @Override
    public void fillGroup3(int id, HashMap<Integer, byte[]> map) {
    }

    /*字典表化*/
    @Override
    public void cacheGroup4(int id) {
        // Stored under id in versionTable for buildPacket's lookup by frame length; keys 0x0000,
        // 0x0001, 0x0002 and 0x0009 are the same numbers as the items that frames write.
        HashMap<Integer, Integer> codeMap = new HashMap<>();
        codeMap.put(0x2000, 0x4001);
        codeMap.put(0x2001, 0x4002);
        codeMap.put(0x2002, 0x4003);
        codeMap.put(0x2003, 0x4004);
        codeMap.put(0x2004, 0x4005);
        codeMap.put(0x2005, 0x4006);
        codeMap.put(0x2006, 0x4007);
        codeMap.put(0x2007, 0x4008);
        codeMap.put(0x2008, 0x400A);
        codeMap.put(0x2009, 0x4001);
        codeMap.put(0x0000, 0x2007);
        codeMap.put(0x0001, 0x2008);
        codeMap.put(0x0002, 0x2010);
        codeMap.put(0x0009, 0x2011);
        this.versionTable.put(id, codeMap);
    }

    @Override
    public boolean checkState(int id) {
        // 1208 and 1209 are 0x4B8 and 0x4B9, the ids whose frames sendData decodes by kind.
        return id == 1208 || id == 1209;
    }

    @Override
    public Integer getFlag(int id) {
        // Reads flagTable, the message-to-device table that getIdMap fills.
        return flagTable.get(id);
    }

    /*消息ID与所属设备ID的对应关系*/
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // 0x63B, 0x63C, 0x4B0, 0x4B4 and 0x4B8 belong to device 0x4500, and 0x63D, 0x63E, 0x4B1,
        // 0x4B5 and 0x4B9 to 0x4501, matching the paired cases in sendData.
        flagTable.put(0x63B, 0x4500);
        flagTable.put(0x63C, 0x4500);
        flagTable.put(0x4B0, 0x4500);
        flagTable.put(0x4B4, 0x4500);
        flagTable.put(0x4B8, 0x4500);
        flagTable.put(0x63D, 0x4501);
        flagTable.put(0x63E, 0x4501);
        flagTable.put(0x4B1, 0x4501);
        flagTable.put(0x4B5, 0x4501);
        flagTable.put(0x4B9, 0x4501);
        return flagTable;
    }

    @Override
    public void sendData(int type, int id, int msgId, byte[] payload) {
        Integer commandType;
        // Only type 0 traffic is handled. The switch is on msgId, which is compared against the
        // message ids from getDeviceIdMap; id is the device id.
        if (type == 0) {
            switch (msgId) {
                case 0x63B:
                case 0x63C:
                case 0x63D:
                case 0x63E:
                    // These ids only mark the device connected; their payload is not read.
                    updateConnectState(type, id, true);
                    break;
                case 0x4B8:
                case 0x4B9:
                    updateConnectState(type, id, true);
                    // Every branch checks the length before indexing, so a short frame is dropped
                    // after the connect update.
                    if (payload.length < 1) {
                        return;
                    }
                    // The high nibble of payload[0]: 0 starts a multi-frame reply, 1 continues it,
                    // and 2, 4 and 5 complete an item request; other kinds are ignored.
                    byte kind = (byte)((payload[0] >> 4) & 0xF);
                    switch (kind) {
                        case 0:
                            if (payload.length < 4) {
                                return;
                            }
                            // With kind 0 the top nibble of payload[0] is zero, so the type comes
                            // from the other 12 bits of payload[0] and payload[1]; payload[2] and
                            // payload[3] give the total length.
                            commandType = ByteUtils.bytesToInt(new byte[]{0, 0, payload[0], payload[1]});
                            commandTypes.put(id, commandType);
                            short totalLength = ByteUtils.bytesToShort(new byte[]{payload[2], payload[3]});
                            // A version reply, a 6-byte type-17 reply or any reply of length 4 or
                            // more waits for its continuation; a shorter one is applied at once
                            // from this frame.
                            if (commandType == 0 && totalLength == 19) {
                                versionPayloads.put(id, copyPayload(totalLength, payload));
                            } else if (commandType == 17 && totalLength == 6) {
                                otherPayloads.put(id, copyPayload(totalLength, payload));
                            } else if (totalLength >= 4) {
                                pendingPayloads.put(id, copyPayload(totalLength, payload));
                            } else {
                                handleCommandResult(commandType, id, payload);
                            }
                            return;
                        case 1:
                            // The stored type picks which first-frame map the continuation is
                            // merged with.
                            commandType = commandTypes.get(id);
                            if (commandType == null) {
                                return;
                            }
                            if (commandType == 0) {
                                byte[] merged = mergeBytes(versionPayloads.get(id), payload);
                                // Under 19 merged bytes the version is incomplete and the retry
                                // chain keeps running.
                                if (merged == null || merged.length < 19) {
                                    return;
                                }
                                // Removing message 1 or 2 stops the resend chain for this device
                                // once its version arrives.
                                if (id == 0x4500) {
                                    if (this.handler.hasMessages(1)) {
                                        this.handler.removeMessages(1);
                                    }
                                } else if (id == 0x4501 && this.handler.hasMessages(2)) {
                                    this.handler.removeMessages(2);
                                }
                                // The node gets the 19 version bytes zero-padded to 30 and bytes 1
                                // to 3 of intToBytes(id) as its address; it is registered under
                                // the device id and removed on disconnect.
                                byte[] padded = new byte[30];
                                System.arraycopy(merged, 0, padded, 0, 19);
                                DeviceNode deviceNode = new DeviceNode();
                                deviceNode.setVersion(padded);
                                byte[] idBytes = ByteUtils.intToBytes(id);
                                deviceNode.setAddress(new byte[]{idBytes[1], idBytes[2], idBytes[3]});
                                ItemRegistry.getInstance().nodeMap.put(Integer.valueOf(id), deviceNode);
                                String version = new String(merged);
                                LogUtil.logInfo("P6I", "responseP6-P6:" + id + " 获取版本号成功 processID:" + version);
                                // The second space-separated token is split on dots and parts 1
                                // and 2 parsed. Example: 1.13.0 gives minor 13, above 12, so 32 is
                                // sent; 1.10.24 gives patch 24, above 23, so 32 again; 1.12.20
                                // stays within both limits, so 26. Fewer parts or a non-numeric
                                // part sends nothing.
                                String[] split = version.split(" ");

                                if (split.length > 1) {
                                    String token = split[ 1];
                                    split = token.split("\\.");
                                    if (split.length > 2) {
                                        int minor;
                                        int patch;
                                        try {
                                            minor = Integer.parseInt(split[1]);
                                            patch = Integer.parseInt(split[2]);
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        if (minor > 12 || patch > 23) {
                                            sendModeSetting(id, (byte) 32);
                                            return;
                                        }
                                        sendModeSetting(id,(byte) 26);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            } else if (commandType == 17) {
                                byte[] merged = mergeBytes(otherPayloads.get(id), payload);
                                if (merged == null) {
                                    return;
                                }
                                handleCommandResult(commandType, id, merged);
                                return;
                            } else {
                                byte[] merged = mergeBytes(pendingPayloads.get(id), payload);
                                if (merged == null) {
                                    return;
                                }
                                // Other types are decoded at fixed offsets: a 26-byte reply fills
                                // items 0, 1 and 2 from bytes 16, 17 and 25, and a 32-byte one
                                // adds item 9 from bytes 26 to 31. Other lengths send an empty
                                // change map.
                                HashMap changes = new HashMap();
                                HashMap<Integer, byte[]> cached = dataTable.get(id);
                                if (cached != null) {
                                    if (merged.length == 26) {
                                        swapValue(cached, changes, 0, new byte[]{merged[16]});
                                        swapValue(cached, changes, 1, new byte[]{merged[17]});
                                        swapValue(cached, changes, 2, new byte[]{merged[25]});
                                    } else if (merged.length == 32) {
                                        swapValue(cached, changes, 0, new byte[]{merged[16]});
                                        swapValue(cached, changes, 1, new byte[]{merged[17]});
                                        swapValue(cached, changes, 2, new byte[]{merged[25]});
                                        swapValue(cached, changes, 9, new byte[]{merged[26], merged[27], merged[28], merged[29], merged[30], merged[31]});
                                    }
                                    sendChanges(changes, id);
                                    return;
                                }
                                return;
                            }
                        case 2:
                            if (payload.length < 5) {
                                return;
                            }
                            // The item id is payload[0] and payload[1] in the low two bytes of an
                            // int. payload[4] above 1 completes the request with {1, payload[4]},
                            // otherwise {0, 0}; as a signed byte, values from 0x80 up count as not
                            // above 1.
                            byte[] idBytes = new byte[4];
                            idBytes[2] = payload[0];
                            idBytes[3] = payload[1];
                            int itemId = ByteUtils.bytesToInt(idBytes);
                            if (payload[4] > 1) {
                                completeRequest(itemId, new byte[]{1, payload[4]});
                            } else {
                                completeRequest(itemId, new byte[]{0, 0});
                            }
                            // The reply echoes payload[1] and ends in 6 for item 0x2011, the value
                            // cacheGroup4 maps from six-byte item 9, and in 1 for any other item.
                            byte[] reply = new byte[]{0, payload[1], 0, 6};
                            if (itemId != 0x2011) {
                                reply = new byte[]{0, payload[1], 0, 1};
                            }
                            sendToDevice(DeviceTables.sdkToLegacyMap, id, 0, 20, reply);
                            return;
                        case 4:
                            if (payload.length < 5) {
                                return;
                            }
                            // Decoded like kind 2, but no reply is sent to the device.
                            byte[] idBytes4 = new byte[4];
                            idBytes4[2] = payload[0];
                            idBytes4[3] = payload[1];
                            int itemId4 = ByteUtils.bytesToInt(idBytes4);
                            if (payload[4] > 1) {
                                completeRequest(itemId4, new byte[]{1, payload[4]});
                            } else {
                                completeRequest(itemId4, new byte[]{0, 0});
                            }
                            return;
                        case 5:
                            if (payload.length < 5) {
                                return;
                            }
                            byte[] idBytes5 = new byte[4];
                            // Subtracting 16 turns a high nibble of 5 into 4, so 0x51 becomes 0x41
                            // and kind-5 frames give the same item ids as kind-4 frames.
                            idBytes5[2] = (byte) (payload[0] - 16);
                            idBytes5[3] = payload[1];
                            int itemId5 = ByteUtils.bytesToInt(idBytes5);
                            if (payload[4] > 1) {
                                completeRequest(itemId5, new byte[]{1, payload[4]});
                            } else {
                                completeRequest(itemId5, new byte[]{0, 0});
                            }
                            return;
                        default:
                            return;
                    }
                case 0x4B4:
                case 0x4B5:
                    updateConnectState(type, id, true);
                    if (payload.length < 6) {
                        return;
                    }
                    HashMap changes4B4 = new HashMap();
                    HashMap<Integer, byte[]> cached4B4 = dataTable.get(id);
                    if (cached4B4 != null) {
                        // powerLevels is filled only by a 0x4B0/0x4B1 frame for a device with a
                        // dataTable entry. Until one arrives, item 0x1005 is not reported.
                        Byte storedPower = powerLevels.get(id);
                        if (storedPower != null) {
                            byte powerValue =  storedPower.byteValue() ;
                            // Bits 7 to 2 of payload[0] give 0 to 63 and the power bit adds 64.
                            // Example: payload[0] = 0xC8 gives 50; with power 0 item 0x1005 is 50,
                            // with power 1 it is 114, above 100, so it is not reported.
                            byte item1005 =(byte)( ((payload[0] >> 2) & 63) + (powerValue << 6));
                            if (item1005 <= 100) {
                                swapValue(cached4B4, changes4B4, 0x1005, new byte[]{item1005});
                            }
                        }
                        // Items 0x1006 and 0x1007 are 7-bit fields from the 16-bit value of
                        // payload[0..1] shifted by 3 and of payload[1..2] shifted by 4.
                        swapValue(cached4B4, changes4B4, 0x1006, new byte[]{(byte) ((ByteUtils.bytesToShort(new byte[]{payload[0], payload[1]}) >> 3) & 127)});
                        swapValue(cached4B4, changes4B4, 0x1007, new byte[]{(byte) ((ByteUtils.bytesToShort(new byte[]{payload[1], payload[2]}) >> 4) & 127)});
                        sendChanges(changes4B4, id);
                    }
                    // The six 3-bit fields from payload[2] to payload[5] are stored even without a
                    // dataTable entry; sendStatusPacket then returns without sending.
                    byte status0 = (byte) ((ByteUtils.bytesToShort(new byte[]{payload[2], payload[3]}) >> 6) & 7);
                    byte status1 = (byte) ((payload[3] >> 3) & 7);
                    byte status2 = (byte) (payload[3] & 7);
                    byte status3 = (byte) ((payload[4] >> 5) & 7);
                    byte status4 = (byte) ((payload[4] >> 2) & 7);
                    byte status5 = (byte) ((ByteUtils.bytesToShort(new byte[]{payload[4], payload[5]}) >> 7) & 7);
                    statusPayloads.put(id, new byte[]{status0, status1, status2, status3, status4, status5});
                    sendStatusPacket(id);
                    return;
                case 0x4B0:
                case 0x4B1:
                    updateConnectState(type, id, true);
                    if (payload.length < 8) {
                        return;
                    }
                    HashMap changes4B0 = new HashMap();
                    HashMap<Integer, byte[]> cached4B0 = dataTable.get(id);
                    if (cached4B0 != null) {
                        // Items 0x1002 to 0x1004 are 7-bit fields: payload[5..6] shifted by 7, the
                        // low bits of payload[6], and payload[7] shifted by 1.
                        short bytes5to6 = ByteUtils.bytesToShort(new byte[]{payload[5], payload[6]});
                        byte item1002 = (byte) ((bytes5to6 >> 7) & 127);
                        swapValue(cached4B0, changes4B0, 0x1002, new byte[]{item1002});
                        byte item1003 =  (byte) (payload[6] & 127);
                        swapValue(cached4B0, changes4B0, 0x1003, new byte[]{item1003});
                        byte item1004 =  (byte) ((payload[7] >> 1) & 127);
                        swapValue(cached4B0, changes4B0, 0x1004, new byte[]{item1004});
                        byte powerBit =  (byte) (payload[7] & 1);
                        powerLevels.put(id, Byte.valueOf(powerBit));
                        sendChanges(changes4B0, id);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Needs an enabledFlags and a statusPayloads entry for id, as getInstance presets for both
     * devices. Codes are 1001 while disabled, then for status fields 0 to 5 either 1002 to 1007
     * when a field is 3 or 1008 to 1013 when it is 4.
     */
    public final void sendStatusPacket(int id) {
        HashMap map = new HashMap();
        HashMap<Integer, byte[]> deviceVersionMap = dataTable.get(id);
        if (deviceVersionMap == null) {
            return;
        }
        boolean enabled = enabledFlags.get(id).booleanValue();
        byte[] statusPayload = statusPayloads.get(id);
        byte[] slots = new byte[160];
        ArrayList codes = new ArrayList();
        if (!enabled) {
            codes.add(1001);
        }
        if (statusPayload[0] == 3) {
            codes.add(1002);
        } else if (statusPayload[0] == 4) {
            codes.add(1008);
        }
        if (statusPayload[1] == 3) {
            codes.add(1003);
        } else if (statusPayload[1] == 4) {
            codes.add(1009);
        }
        if (statusPayload[2] == 3) {
            codes.add(1004);
        } else if (statusPayload[2] == 4) {
            codes.add(1010);
        }
        if (statusPayload[3] == 3) {
            codes.add(1005);
        } else if (statusPayload[3] == 4) {
            codes.add(1011);
        }
        if (statusPayload[4] == 3) {
            codes.add(1006);
        } else if (statusPayload[4] == 4) {
            codes.add(1012);
        }
        if (statusPayload[5] == 3) {
            codes.add(1007);
        } else if (statusPayload[5] == 4) {
            codes.add(1013);
        }
        // Code i goes at offset i*16+4 of the 160-byte buffer, ten slots for at most seven codes.
        // Example: disabled with fields {3,4,0,0,0,0} gives 1001, 1002 and 1009 at offsets 4, 20
        // and 36, written to item 4097, which is 0x1001.
        for (int i = 0; i < codes.size(); i++) {
            System.arraycopy(ByteUtils.intToBytes(((Integer)codes.get(i)).intValue()), 0, slots, i * 16 + 4, 4);
        }
        swapValue(deviceVersionMap, map, 4097, slots);
        sendChanges(map, id);
    }

    public final void sendModeSetting(int id, byte settingValue) {
        // Byte 1 is 1 and byte 3 the setting, sent on the same sdkToLegacyMap route and arguments
        // 0 and 20 that scheduleRetry uses.
        byte[] packet = new byte[4];
        packet[1] = 1;
        packet[3] = settingValue;
        sendToDevice(DeviceTables.sdkToLegacyMap, id, 0, 20, packet);
    }

    public final void handleCommandResult(int commandType, int id, byte[] payload) {
        HashMap<Integer, byte[]> deviceVersionMap = dataTable.get(id);
        if (deviceVersionMap == null) {
            return;
        }
        // Types 7, 8 and 16 write payload[4] into items 0, 1 and 2, and type 17 writes
        // payload[0..5] into item 9; a shorter payload is dropped, and any other type sends an
        // empty map.
        int needed = commandType == 17 ? 6 : 5;
        if ((commandType == 7 || commandType == 8 || commandType == 16 || commandType == 17) && payload.length < needed) {
            return;
        }
        HashMap map = new HashMap();
        if (commandType == 7) {
            swapValue(deviceVersionMap, map, 0, new byte[]{payload[4]});
        } else if (commandType == 8) {
            swapValue(deviceVersionMap, map, 1, new byte[]{payload[4]});
        } else if (commandType == 16) {
            swapValue(deviceVersionMap, map, 2, new byte[]{payload[4]});
        } else if (commandType == 17) {
            swapValue(deviceVersionMap, map, 9, new byte[]{payload[0], payload[1], payload[2], payload[3], payload[4], payload[5]});
        }
        sendChanges(map, id);
    }

    public final void scheduleRetry(int id) {
        // The request's last byte, 19, equals the length the kind-0 branch expects for a version
        // reply; message 1 for 0x4500 or 2 for any other id follows one second later for
        // handleOtherMessage to count.
        sendToDevice(DeviceTables.sdkToLegacyMap, id, 0, 20, new byte[]{0, 0, 0, 19});
        Message message = new Message();
        message.what = id == 0x4500 ? 1 : 2;
        message.arg1 = id;
        handler.sendMessageDelayed(message, 1000);
    }

    @Override
    public void onConnectChanged(int type, int id, boolean connected) {
        // A type-0 connect resets the count, starts the request chain and sets the flag; a connect
        // of another type only resends status. A disconnect of any type drops the node and clears
        // flag and status. Status is resent in every case so item 0x1001 follows the change.
        if (connected) {
            if (type == 0) {
                retryCounts.put(id, 0);
                scheduleRetry(id);
                enabledFlags.put(id, true);
            }
        } else {
            ItemRegistry.getInstance().nodeMap.remove(Integer.valueOf(id));
            enabledFlags.put(id, false);
            statusPayloads.put(id, new byte[6]);
        }
        sendStatusPacket(id);
    }
}
