/*
 * Drives devices on non-CAN ports through fixed-format frames that begin 0x7E 0xFF. buildPacket
 * turns a request into an 8-byte frame naming a port from the identity table that cacheGroup4
 * builds, and hands it to sendWithTimeout. On nonzero channels, sendData parses replies in one of
 * three ways. It stores data blocks under id 0x1A11 in the 221 two-byte slots that fillGroup2
 * allocates. It completes pending requests from FF 06 66 replies. It passes other frames to the
 * handlers registered under 0x33, 0x32 or 0xFF, then reports progress on the channel's port.
 * getResponse supplies one fixed 12-byte frame.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import command.CommandEntry;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommandDispatchHandler extends BaseDevice {
    public static volatile CommandDispatchHandler instance;

    public static CommandDispatchHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (CommandDispatchHandler.class) {
                if (instance == null) {
                    instance = new CommandDispatchHandler(context);
                }
            }
        }
        return instance;
    }

    public CommandDispatchHandler(Context context) {
        super(context);
        // isReady is set here, and sendData never changes it, so readiness does not wait for any
        // reply.
        isReady = true;
    }

    @Override
    public List<Byte> buildCommand(int status) {
        // status is ignored, and a fresh list is built on each call.
        List<Byte> command = new ArrayList<>();
        command.add((byte) 0x10);
        command.add((byte) 0x20);
        command.add((byte) 0x30);
        return command;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public void handleOtherMessage(Message msg) {
        // No message codes are handled, so every message falls through.
        switch (msg.what) {

        }
    }

    @Override
    public byte[] buildPacket(BasePort basePort, BasePort basePort1, DataFrame dataFrame, Frame mainFrame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        HashMap<Integer, Integer> lengthMap = versionTable.get(id);
        // cacheGroup4 maps each listed code to itself, so port equals the frame length; for
        // example, length 0x25 gives port 0x25.
        int port = lengthMap.get(length);
        // CAN ports are refused with code 3; only other ports get the 8-byte frame.
        if (basePort instanceof SocketCanPort || basePort instanceof CanPort) {
            return ByteUtils.shortToBytes(3);
        }else {
            byte[] cmd = new byte[8];
            // Layout: 0x7E, 0xFF, the low byte of id, 0x06, a mode byte, 0x0C, then the last two
            // bytes of ByteUtils.intToBytes(port). For id 0x1A11 unencrypted this starts 7E FF 11
            // 06 66 0C.
            cmd[0] = 0x7E;
            cmd[1] = (byte) 0xFF;
            cmd[2] = (byte) (id & 0xFF);
            cmd[3] = 0x06;
            cmd[4] = (byte) (dataFrame.isEncrypted() ? 0x00 : 0x66);
            cmd[5] = (byte) 0x0C;
            cmd[6] = ByteUtils.intToBytes(port)[2];
            cmd[7] = ByteUtils.intToBytes(port)[3];
            // The frame and port go to sendWithTimeout and null is returned. A later FF 06 66
            // reply in sendData passes its bytes 6–7, the positions where this frame puts the
            // port, to completeRequest.
            sendWithTimeout(basePort, basePort1, cmd, port, dataFrame, mainFrame);
        }
        return null;
    }

    @Override
    public boolean checkState(int status) {
        return false;
    }

    @Override
    public void cacheGroup4(int type) {
        // The table is the same for every type, and each code maps to itself. Codes not listed,
        // such as 0x29, 0x3E, 0x3F, 0x4E, 0x4F and 0x58–0x5F, have no entry.
        HashMap<Integer, Integer> lengthMap = new HashMap<>();
        lengthMap.put(0x00, 0x00);
        lengthMap.put(0x01, 0x01);
        lengthMap.put(0x02, 0x02);
        lengthMap.put(0x03, 0x03);
        lengthMap.put(0x04, 0x04);
        lengthMap.put(0x10, 0x10);
        lengthMap.put(0x11, 0x11);
        lengthMap.put(0x12, 0x12);
        lengthMap.put(0x13, 0x13);
        lengthMap.put(0x14, 0x14);
        lengthMap.put(0x15, 0x15);
        lengthMap.put(0x16, 0x16);
        lengthMap.put(0x17, 0x17);
        lengthMap.put(0x18, 0x18);
        lengthMap.put(0x19, 0x19);
        lengthMap.put(0x1A, 0x1A);
        lengthMap.put(0x1B, 0x1B);
        lengthMap.put(0x1C, 0x1C);
        lengthMap.put(0x1D, 0x1D);
        lengthMap.put(0x1E, 0x1E);
        lengthMap.put(0x1F, 0x1F);
        lengthMap.put(0x20, 0x20);
        lengthMap.put(0x21, 0x21);
        lengthMap.put(0x22, 0x22);
        lengthMap.put(0x23, 0x23);
        lengthMap.put(0x24, 0x24);
        lengthMap.put(0x25, 0x25);
        lengthMap.put(0x26, 0x26);
        lengthMap.put(0x27, 0x27);
        lengthMap.put(0x28, 0x28);
        lengthMap.put(0x2A, 0x2A);
        lengthMap.put(0x2B, 0x2B);
        lengthMap.put(0x2C, 0x2C);
        lengthMap.put(0x2D, 0x2D);
        lengthMap.put(0x2E, 0x2E);
        lengthMap.put(0x2F, 0x2F);
        lengthMap.put(0x30, 0x30);
        lengthMap.put(0x31, 0x31);
        lengthMap.put(0x32, 0x32);
        lengthMap.put(0x33, 0x33);
        lengthMap.put(0x34, 0x34);
        lengthMap.put(0x35, 0x35);
        lengthMap.put(0x36, 0x36);
        lengthMap.put(0x37, 0x37);
        lengthMap.put(0x38, 0x38);
        lengthMap.put(0x39, 0x39);
        lengthMap.put(0x3A, 0x3A);
        lengthMap.put(0x3B, 0x3B);
        lengthMap.put(0x3C, 0x3C);
        lengthMap.put(0x3D, 0x3D);
        lengthMap.put(0x40, 0x40);
        lengthMap.put(0x41, 0x41);
        lengthMap.put(0x42, 0x42);
        lengthMap.put(0x43, 0x43);
        lengthMap.put(0x44, 0x44);
        lengthMap.put(0x45, 0x45);
        lengthMap.put(0x46, 0x46);
        lengthMap.put(0x47, 0x47);
        lengthMap.put(0x48, 0x48);
        lengthMap.put(0x49, 0x49);
        lengthMap.put(0x4A, 0x4A);
        lengthMap.put(0x4B, 0x4B);
        lengthMap.put(0x4C, 0x4C);
        lengthMap.put(0x4D, 0x4D);
        lengthMap.put(0x50, 0x50);
        lengthMap.put(0x51, 0x51);
        lengthMap.put(0x52, 0x52);
        lengthMap.put(0x53, 0x53);
        lengthMap.put(0x54, 0x54);
        lengthMap.put(0x55, 0x55);
        lengthMap.put(0x56, 0x56);
        lengthMap.put(0x57, 0x57);
        lengthMap.put(0x60, 0x60);
        lengthMap.put(0x61, 0x61);
        versionTable.put(type, lengthMap);
    }

    @Override
    public void fillGroup1(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void sendData(int channel, int id, int cmd, byte[] payload) {
        // Every call marks 0x1A11 connected on the given channel before any check, so even short
        // or channel-0 payloads refresh the connection state.
        updateConnectState(channel, 0x1A11, true);
        if (channel != 0) {
            // At least 5 bytes are needed because bytes 2–4 pick the branch.
            if (payload == null || payload.length < 5) return;
            // 按帧头第 2~4 字节分发处理
            if (payload[2] == (byte) 0xFF && payload[3] == 0x03 && payload[4] == 0x33) {
                // FF 03 33 marks a data block: byte 5 minus 8 is the count of value bytes starting
                // at byte 6, and only two sizes are stored.
                HashMap<Integer, byte[]> updatedDataMap = new HashMap<>();
                HashMap<Integer, byte[]> currentDataMap = dataTable.get(0x1A11);
                if (currentDataMap == null || payload.length < 6) return;
                // Byte 5 = 0xCC gives 0xC4 = 196 bytes, that is 98 two-byte values for keys 0–97;
                // byte 5 = 0xC2 gives 0xBA = 186 bytes, 93 values for keys 128–220. The length
                // check mid + 6 covers the last pair, read at indices mid + 4 and mid + 5.
                int mid = (payload[5] & 0xFF) - 8;
                if (mid == 0xC4 && payload.length >= mid + 6) {
                    for (int i = 0; i < mid; i += 2) {
                        swapValue(currentDataMap, updatedDataMap, i / 2, new byte[]{payload[i + 6], payload[i + 7]});
                    }
                    // Only after the 196-byte block is a follow-up frame built: it echoes byte 1
                    // of the reply, goes through appendChecksum and is sent with sendRaw for
                    // 0x1A11.
                    byte[] bytes = new byte[]{0x7E, (byte) 0xFF, payload[1], 0x03, 0x33, 0x0C, 0x00, (byte) 0x80, 0x00, 0x5D, 0, 0};
                    appendChecksum(bytes);
                    sendRaw(0x1A11, 1, bytes, 300);
                }else if (mid == 0xBA && payload.length >= mid + 6){
                    for (int i = 0; i < mid; i += 2) {
                        swapValue(currentDataMap, updatedDataMap, 128 + i / 2, new byte[]{payload[i + 6], payload[i + 7]});
                    }
                }
                // With any other size the map stays empty, but sendChanges is still called.
                sendChanges(updatedDataMap, 0x1A11);
            } else if (payload[2] == (byte) 0xFF && payload[3] == 0x06 && payload[4] == 0x66 && payload.length >= 8){
                // FF 06 66 with at least 8 bytes completes the request keyed by the short in bytes
                // 6–7, using a zero short as the result.
                completeRequest(ByteUtils.bytesToShort(new byte[]{payload[6], payload[7]}), ByteUtils.shortToBytes(0));
            } else {
                int commandId;
                BasePort port;
                // FF 06 06, FF 06 00, FF 03 03 and FF 03 A0 are passed whole to the handler under
                // 0x33 on the same channel. The progress id is 0x3300 plus byte 1; for example,
                // byte 1 = 0x11 gives 0x3311.
                if (payload[2] == (byte) 0xFF
                        && (payload[3] == 0x06 && (payload[4] == 0x06 || payload[4] == 0x00)
                        || payload[3] == 0x03 && (payload[4] == 0x03 || payload[4] == (byte) 0xA0))) {
                    BaseDevice handler = (BaseDevice) MainService.getInstance().getShortPortMap().get((short) 0x33);
                    if (handler == null) return;
                    handler.sendData(channel, 0, 0, payload);
                    commandId = (0x33 << 8) + (payload[1] & 0xFF);
                    port = (BasePort) MainService.getInstance().getChannelPorts().get(channel);
                    if (port == null) return;
                } else if (payload[2] == (byte) 0xFF && payload[3] == 0x03 && payload[4] == (byte) 0xA3 ){
                    return;
                } else if (payload[2] == (byte) 0xFF && payload[3] == 0x03 && payload[4] == (byte) 0xA1 ){
                    // FF 03 A1 goes to the handler under 0x32 and FF 03 A2 to the one under 0xFF,
                    // both as channel 1 whatever channel the frame arrived on, with fixed progress
                    // ids 0x3210 and 0xFF00.
                    BaseDevice handler = (BaseDevice) MainService.getInstance().getShortPortMap().get((short) 0x32);
                    if (handler == null) return;
                    handler.sendData(1, 0, 0, payload);
                    port = (BasePort) MainService.getInstance().getChannelPorts().get(channel);
                    if (port == null) return;
                    commandId = 0x3210;
                } else if (payload[2] == (byte) 0xFF && payload[3] == 0x03 && payload[4] == (byte) 0xA2 ){
                    BaseDevice handler = (BaseDevice) MainService.getInstance().getShortPortMap().get((short) 0xFF);
                    if (handler == null) return;
                    handler.sendData(1, 0, 0, payload);
                    port = (BasePort) MainService.getInstance().getChannelPorts().get(channel);
                    if (port == null) return;
                    commandId = 0xFF00;
                } else {
                    // Any other frame returns before onProgress, as does a missing handler or port
                    // in the branches above.
                    return;
                }
                // The port of the arriving channel is told which command made progress.
                port.onProgress(commandId);
            }
        }
    }

    @Override
    public void fillGroup3(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    @Override
    public void fillGroup0(int key, HashMap<Integer, byte[]> dataMap) {

    }

    @Override
    public void fillGroup2(int key, HashMap<Integer, byte[]> dataMap) {
        // 221 slots, keys 0–220, cover both data blocks: keys 0–97 from the 196-byte block and
        // 128–220 from the 186-byte block.
        for (int i = 0; i <= 220; i++) {
            dataMap.put(i, new byte[2]);
        }
    }

    @Override
    public Integer getFlag(int key) {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public void onConnectChanged(int status, int id, boolean isConnect) {

    }

    @Override
    public CommandEntry getResponse(int status, int cmd) {
        // The same frame is built for every status and cmd. Bytes 3–4 are 03 33, the pair sendData
        // looks for at those positions in data-block replies, and appendChecksum runs before the
        // bytes are wrapped in a CommandEntry.
        byte[] bytes = new byte[]{0x7E, (byte) 0xFF, 0x11, 0x03, 0x33, 0x0C, 0x00, 0, 0, 0x62, 0, 0};
        appendChecksum(bytes);
        CommandEntry entry = new CommandEntry();
        entry.data = bytes;
        return entry;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }
}
