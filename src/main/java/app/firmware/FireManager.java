/*
 * Drives a firmware burn over a serial, CAN or socket CAN port as a chain of commands. Each
 * command goes out through sendPacket, and each send method arms a delayed handler message that
 * retries or fails its step when delivered. sendConfirm picks the first step from the session
 * flags, and later steps are reached through handler cases and direct calls. All steps share the
 * mutable state (step, retry count, indexes, timeouts) and session (target address, firmware,
 * routes, current device). buildDeviceTree and checkNextDevice turn the flat device list into
 * roots and pick the next matching device, from the highest position down, reporting every step
 * change to subclasses through onProgress.
 */
package app.firmware;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import app.command.ActivateBusCommand;
import app.command.AuthCommand;
import app.command.BreakpointResumeCommand;
import app.command.ChangeBaudRateCommand;
import app.command.CompleteBurnCommand;
import app.command.ContactAddressCommand;
import app.command.DeviceTreeCommand;
import app.command.FileTransferCommand;
import app.command.SendDataChunkCommand;
import app.command.SendDataCommand;
import app.command.StartBurnCommand;
import app.command.StopBusCommand;
import app.support.LogUtil;
import app.util.ByteUtils;
import burnstate.BurnSession;
import burnstate.BurnState;
import burnstep.BurnStep;
import can.CanFrame;
import can.FrameEncoder;
import protocol.Command;
import dataframe.DataFrameCmd;
import device.base.BasePort;
import device.codes.UpgradeMode;
import model.DeviceNode;
import device.Firmware;
import model.FirmwareBuffer;
import app.command.SendDataCommand;
import packet.EmptyDataPacket;
import command.CommandEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class FireManager {
    /**
     * reset() replaces state and session with new objects, so anything holding an earlier
     * reference keeps the old one.
     */
    public BurnState state = new BurnState();
    public BurnSession session = new BurnSession();
    /**
     * Holds only root nodes after buildDeviceTree, which swaps in a new list object;
     * collectDevices searches downward from these roots.
     */
    public List<DeviceNode> deviceTree = new ArrayList<>();
    /**
     * Flat, depth-first device list that buildDeviceTree links into deviceTree once device tree
     * requests have no routes left.
     */
    public List<DeviceNode> devices = new ArrayList<>();

    // Port that carries the burn commands, and the context used to reach the socket CAN port.
    protected BasePort port;
    protected Context context;

    // Each step retries on timeout until its retry limit is reached, then reports failure.
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case is a code that a send method schedules with sendEmptyMessageDelayed. Most
            // cases count a retry and repeat the send, then call failStep with a stage offset once
            // isRetryExceeded reports true.
            switch (msg.what) {
                // Authentication timeout: resends the auth command, failing with offset 2.
                case 16776964: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        sendAuth();
                    } else {
                        failStep(state.getTaskId(), 2, (short) -1);
                    }
                    break;
                }
                // Scheduled by resumeTransfer. Delivery starts the data phase at block 0, with
                // retries cleared and the block count taken from the firmware size.
                case 16776969: {
                    state.setBlockCount(session.getFirmware().getSize());
                    state.setCurrentIndex(0);
                    state.setRetryCount(0);
                    sendFirmwareData();
                    break;
                }
                // When retries run out on a CAN upgrade, the limit and timeout are set to 3 and
                // the first stored route is removed to ask for the device tree. With no CAN
                // upgrade, or no routes left, the step fails with offset 8.
                case 16776965: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        requestAddress();
                    } else {
                        if (!session.isCanUpgrade()) {
                            failStep(state.getTaskId(), 8, (short) -1);
                            break;
                        }
                        state.setMaxRetries(3);
                        state.setTimeout(3);
                        if (!session.getRoutes().isEmpty()) {
                            session.setRoute(session.removeRoute(0));
                            state.setRetryCount(0);
                            requestDeviceTree();
                        } else {
                            failStep(state.getTaskId(), 8, (short) -1);
                        }
                    }
                    break;
                }
                // After retries on a CAN upgrade, each exhausted route moves to the next one. Once
                // routes are gone, the collected devices are linked and the burn starts if
                // checkNextDevice accepts a device. Offset 11 means no device was accepted; offset
                // 7 means a non-CAN session ran out of retries.
                case 16776966: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        requestDeviceTree();
                    } else {
                        if (session.isCanUpgrade()) {
                            if (!session.getRoutes().isEmpty()) {
                                session.setRoute(session.removeRoute(0));
                                state.setRetryCount(0);
                                requestDeviceTree();
                            } else if (buildDeviceTree(devices)) {
                                state.setRetryCount(0);
                                startUpdate();
                            } else {
                                failStep(state.getTaskId(), 11, (short) -1);
                            }
                        } else {
                            failStep(state.getTaskId(), 7, (short) -1);
                        }
                    }
                    break;
                }
                case 16776967: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        startUpdate();
                    } else {
                        failStep(state.getTaskId(), 3, (short) -1);
                    }
                    break;
                }
                // Scheduled 300 ms after the stop-bus broadcast in sendConfirm; begins bus
                // activation with a fresh retry count.
                case 16776961: {
                    state.setRetryCount(0);
                    activateBus(false);
                    break;
                }
                // When retries run out, activateBus(true) broadcasts to 247 before failing with
                // offset 1; that call arms no further message.
                case 16776963: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        activateBus(false);
                    } else {
                        activateBus(true);
                        failStep(state.getTaskId(), 1, (short) -1);
                    }
                    break;
                }
                // Each repeat reads the baud from session.getTargetBaud() and fails with offset 4
                // when the limit is passed.
                case 16776968: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        changeBaudRate(session.getTargetBaud().getValue());
                    } else {
                        failStep(state.getTaskId(), 4, (short) -1);
                    }
                    break;
                }
                // currentIndex is not touched here, so the same block is resent; offset 5 on
                // failure.
                case 16776970: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        sendFirmwareData();
                    } else {
                        failStep(state.getTaskId(), 5, (short) -1);
                    }
                    break;
                }
                case 16776971: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        sendEndBurn();
                    } else {
                        failStep(state.getTaskId(), 6, (short) -1);
                    }
                    break;
                }
                // Key and handshake timeouts fail with offset 3, the same offset as the start
                // step.
                case 16776973: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        sendEncryptedKey();
                    } else {
                        failStep(state.getTaskId(), 3, (short) -1);
                    }
                    break;
                }
                case 16776972: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        sendHandshake();
                    } else {
                        failStep(state.getTaskId(), 3, (short) -1);
                    }
                    break;
                }
                // Fails immediately with offset 14, with no retry.
                case 16776974: {
                    failStep(state.getTaskId(), 14, (short) -1);
                    break;
                }
                // sendNextBlock schedules this every 200 ms, so each delivery both sends the next
                // register and counts as a retry. Past the limit, the burn-info packet goes out
                // before failing with offset 14.
                case 16776975: {
                    state.addRetry();
                    if (!state.isRetryExceeded()) {
                        int outLog = LogUtil.logCount;
                        sendNextBlock();
                    } else {
                        sendBurnInfo();
                        failStep(state.getTaskId(), 14, (short) -1);
                    }
                    break;
                }
            }
        }
    };

    // Skips register addresses that are reserved or not writable.
    public final int nextValidAddress(int reg) {
        // Recurses one register at a time until it leaves every listed range. For example, 0x27
        // climbs to 0x33, and 0x79 passes 0x7a, 0x7b and the 0x7c to 0xa9 range to return 0xaa
        // (170). Any address not listed, such as 0xf2 and above, comes back unchanged.
        if ((reg > 0x7b && reg < 0xaa) ||
                (reg > 0x26 && reg < 0x33) ||
                (reg > 0xb3 && reg < 0xc6) ||
                (reg > 0xce && reg < 0xde) ||
                (reg > 0xe2 && reg < 0xf2) ||
                reg == 10 || reg == 1 || reg == 16 ||
                reg == 0x79 || reg == 0x6c || reg == 0x7b ||
                reg == 0x7a || reg == 0xe1 || reg == 0xe2) {
            return nextValidAddress(reg + 1);
        }
        return reg;
    }

    /**
     * Gathers, root by root in list order, the nodes that getDevicesOfType returns for the type.
     * An empty tree yields an empty list.
     */
    public final List<DeviceNode> collectDevices(short ecuType) {
        List<DeviceNode> result = new ArrayList<>();
        deviceTree.forEach(it -> result.addAll(it.getDevicesOfType(ecuType)));
        return result;
    }

    public final int skipReservedIndex(int idx) {
        // Both 11 and 12 map to 13; every other index is returned unchanged.
        return (idx == 11 || idx == 12) ? skipReservedIndex(idx + 1) : idx;
    }

    public final void failStep(int id, int offset, short data) {
        // The offset is the caller's stage code: the handler uses 1 to 14, and sendFirmwareData
        // uses 14. All handler failures pass data -1.
        state.setStep(BurnStep.Fail);
        onProgress(id, offset, data, state.getStep());
    }

    public final void completeStep(int id, int offset, short data) {
        // Reached when the BMS configuration buffer is finished, with offset 16.
        state.setStep(BurnStep.Done);
        onProgress(id, offset, data, state.getStep());
    }

    /**
     * Receives the task id, stage offset, data and the step just set. sendConfirm reports offset 0
     * and data 0 when the burn starts.
     */
    public abstract void onProgress(int id, int offset, short data, BurnStep burnStep);

    public final void resumeTransfer() {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u65ad\u70b9\u7eed\u4f20");
        // Sends the firmware image in one resume command. The message armed after it is the
        // trigger that starts block sending, not a retry.
        sendPacket(new BreakpointResumeCommand(session.getTargetAddress(), session.getFirmware().getImage()));
        handler.sendEmptyMessageDelayed(16776969, state.getTimeout() * 1000L);
    }

    public final void changeBaudRate(int baudRate) {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u4fee\u6539\u6ce2\u7279\u7387\uff1a" + baudRate);
        // Sends to the session target; the armed message repeats the change with the session's
        // target baud.
        sendPacket(new ChangeBaudRateCommand(session.getTargetAddress(), baudRate));
        handler.sendEmptyMessageDelayed(16776968, state.getTimeout() * 1000L);
    }

    /**
     * Each section is a byte array indexed by register, two bytes per register, so register n is
     * read from bytes 2n and 2n+1. Type 3 steps past indexes 11 and 12 (10 moves to 13), type 4
     * steps through nextValidAddress, and any other type steps by one. The index is advanced
     * before the frame is sent.
     */
    public final void sendDataFrame(int type, FirmwareBuffer buffer) {
        int serial;
        byte[] chunk;
        if (type == 3) {
            serial = buffer.getFirstIndex();
            chunk = buffer.getFirstData();
            int next = serial + 1;
            if (next == 11 || next == 12) {
                next = skipReservedIndex(next + 1);
            }
            buffer.setFirstIndex(next);
        } else if (type == 4) {
            serial = buffer.getSecondIndex();
            chunk = buffer.getSecondData();
            buffer.setSecondIndex(nextValidAddress(serial + 1));
        } else {
            serial = buffer.getThirdIndex();
            chunk = buffer.getThirdData();
            buffer.setThirdIndex(serial + 1);
        }
        byte[] segment;
        // Register 101 of the second section holds a signed value and is sent as its magnitude.
        if (type == 4 && serial == 101) {
            byte[] raw = Arrays.copyOfRange(chunk, serial * 2, serial * 2 + 2);
            int value = ByteUtils.bytesToInt(raw);
            // Example: a stored 0xFFFE read as 65534 has bit 15 set and becomes 65536 - 65534 = 2.
            if ((value & 0x8000) > 0) {
                value = 65536 - value;
            }
            segment = ByteUtils.shortToBytes(value);
        } else {
            segment = Arrays.copyOfRange(chunk, serial * 2, serial * 2 + 2);
        }
        sendPacket(new DataFrameCmd(session.getTargetAddress(), (byte) type, serial, segment));
    }

    public boolean isTransferring() {
        // True only in the Start, Fire, UpBaudRate and DownBaudRate steps; Done, Fail and any
        // other step return false.
        return state.getStep() == BurnStep.Start || state.getStep() == BurnStep.Fire || state.getStep() == BurnStep.UpBaudRate || state.getStep() == BurnStep.DownBaudRate;
    }

    public final void requestDeviceTree() {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u83b7\u53d6\u8bbe\u5907\u6811");
        // The armed message resends this request or moves to the next route, as handled in the
        // device tree case.
        sendPacket(new DeviceTreeCommand(session.getTargetAddress()));
        handler.sendEmptyMessageDelayed(16776966, state.getTimeout() * 1000L);
    }

    public final void sendEncryptedKey() {
        LogUtil.logInfo("FireManager", "\u53d1\u9001\u5bc6\u6587Key");
        sendPacket(new SendDataCommand(session.getTargetAddress(), session.getFirmware().getImage()));
        // On a CAN upgrade the timeout unit drops to tenths of a second, so a timeout of 3 waits
        // 300 ms instead of 3000 ms.
        handler.sendEmptyMessageDelayed(16776973, session.isCanUpgrade() ? state.getTimeout() * 100L : state.getTimeout() * 1000L);
    }

    public final void sendHandshake() {
        LogUtil.logInfo("FireManager", "\u63e1\u624b\u542f\u52a8");
        sendPacket(new EmptyDataPacket(session.getTargetAddress()));
        // Uses a fixed 6-second window regardless of state.getTimeout().
        handler.sendEmptyMessageDelayed(16776972, 6000L);
    }

    public final void sendPacket(Command command) {
        // The encoding is chosen by session flags: short frames for a CAN upgrade, body only for
        // types B, C and D, and the full frame otherwise. The bytes then take one of three routes:
        // CAN frames on a socket CAN port, queued pieces with a board header for types B, C and D,
        // or a single queued entry.
        byte[] payload = session.isCanUpgrade() ? command.getFrame().encodeShortFrame() :
                (session.isTypeD() || session.isTypeC() || session.isTypeB()) ? command.getFrame().encodeBody() :
                        command.getFrame().encodeFrame();

        if (port instanceof SocketCanPort) {
            // The first byte selects the board and becomes part of the CAN id.
            byte[] content = new byte[payload.length - 1];
            System.arraycopy(payload, 1, content, 0, content.length);

            LogUtil.logInfo("BasePort", "SocketCanPort onPushBurnCmd:" + ByteUtils.bytesToHex(content));
            SocketCanPort socketCanPort = SocketCanPort.getInstance(context);

            // Masking with 0xFF00 drops sign extension, so a first byte of 0x81 adds 0x8100 to the
            // id rather than a negative amount.
            int boardId = payload[0] << 8 & 65280;
            int encodeCanId = 413139191 + boardId;
            if (content.length <= 8) {
                CanFrame frame = new CanFrame();
                frame.canId = encodeCanId;
                frame.flag = 1;
                frame.data = content;
                frame.length = content.length;
                socketCanPort.sendFrame(true, 0, frame, 0);
            } else {
                byte[] bufCan = new byte[8];
                System.arraycopy(content, 0, bufCan, 0, bufCan.length);
                CanFrame canFrame = new CanFrame();
                canFrame.canId = encodeCanId;
                canFrame.flag = 1;
                canFrame.data = bufCan;
                canFrame.length = bufCan.length;
                socketCanPort.sendFrame(true, 0, canFrame, 0);

                // Remaining bytes go out in 5-byte chunks, each with a marker and a sequence number.
                for (int i = 8; i < content.length; i += 5) {
                    int lens = content.length - i;
                    int lensNeed = Math.min(lens, 5);
                    byte[] subBuf;
                    if (lensNeed != 5) {
                        subBuf = new byte[lens + 3];
                    } else {
                        subBuf = new byte[8];
                    }

                    // The marker is the first content byte plus 16. With the 3-byte prefix, each
                    // continuation frame holds at most 5 data bytes and fills 8 bytes; a shorter
                    // tail gives a shorter frame.
                    subBuf[0] = (byte) (content[0] + 16);

                    // The sequence counts continuation frames from zero: i of 8 gives 0, and i of
                    // 13 gives 1.
                    byte[] seq = ByteUtils.shortToBytes((short) ((i - 8) / 5));
                    subBuf[1] = seq[0];
                    subBuf[2] = seq[1];

                    System.arraycopy(content, i, subBuf, 3, lensNeed);
                    CanFrame canFrameSub = new CanFrame();
                    canFrameSub.canId = encodeCanId;
                    canFrameSub.flag = 1;
                    canFrameSub.data = subBuf;
                    canFrameSub.length = subBuf.length;
                    socketCanPort.sendFrame(true, 0, canFrameSub, 0);
                }
            }
        } else {
            // This branch reads the session of the port's own FireManager rather than
            // this.session, both for the type check and for the board address.
            BurnSession portSession = port.fireManager.session;
            if (portSession.isTypeD() || portSession.isTypeC() || portSession.isTypeB()) {
                int boardId = portSession.getComAddr();
                int boardInfo = 0;
                // The board address selects a fixed 32-bit header value; an address not listed
                // leaves it 0.
                if (boardId == 12800) {
                    boardInfo = 414925303;
                } else if (boardId == 12801) {
                    boardInfo = 414925559;
                } else if (boardId == 3840) {
                    boardInfo = 414957815;
                } else if (boardId == 3841) {
                    boardInfo = 414958071;
                } else if (boardId == 6656) {
                    boardInfo = 414913015;
                } else if (boardId == 33280) {
                    boardInfo = 414949623;
                }

                // bufCan holds -10, 2, the four board bytes and the payload, followed by two
                // trailing bytes left at zero.
                int needLens = payload.length + 8;
                byte[] bufCan = new byte[needLens];
                byte[] boardInfoBytes = ByteUtils.intToBytes(boardInfo);
                bufCan[0] = -10;
                bufCan[1] = 2;
                System.arraycopy(boardInfoBytes, 0, bufCan, 2, boardInfoBytes.length);
                System.arraycopy(payload, 0, bufCan, 6, payload.length);

                // The first entry takes up to 16 bytes of bufCan and is passed to appendCrc before
                // encoding. Its timeout is 5 when more data follows (needLens - 2 above 14) and 10
                // otherwise.
                int lensNeed = Math.min(needLens, 16);
                byte[] sub = new byte[lensNeed];
                System.arraycopy(bufCan, 0, sub, 0, sub.length);
                port.appendCrc(sub);

                CommandEntry entry = new CommandEntry();
                FrameEncoder encoder = new FrameEncoder();
                entry.data = encoder.encode(sub);
                entry.timeout = needLens - 2 > 14 ? 5 : 10;
                port.enqueue(entry);

                // Child entries carry bufCan from index 14 up to needLens - 2 in 5-byte steps.
                // Each child repeats the 6 header bytes, then adds the first payload byte plus 16
                // and a two-byte sequence. For a 20-byte payload, needLens is 28 and i takes 14,
                // 19 and 24, giving entries of 16, 16 and 13 bytes with sequences 0, 1 and 2.
                for (int i = 14; i < needLens - 2; i += 5) {
                    CommandEntry entryChild = new CommandEntry();
                    int lens = needLens - 2 - i;
                    int childLength = Math.min(lens, 5);
                    byte[] childData;
                    if (childLength != 5) {
                        childData = new byte[lens + 11];
                    } else {
                        childData = new byte[16];
                    }
                    entryChild.timeout = 10;
                    System.arraycopy(bufCan, 0, childData, 0, 6);
                    childData[6] = (byte) (bufCan[6] + 16);

                    byte[] seq = ByteUtils.shortToBytes((i - 10) / 5);
                    childData[7] = seq[0];
                    childData[8] = seq[1];

                    System.arraycopy(bufCan, i, childData, 9, childLength);
                    port.appendCrc(childData);
                    entryChild.data = encoder.encode(childData);
                    port.enqueue(entryChild);
                }
            } else {
                // Other sessions queue the payload as one entry, passing it through FrameEncoder
                // only on a CanPort.
                CommandEntry entry = new CommandEntry();
                if (port instanceof CanPort) {
                    payload = new FrameEncoder().encode(payload);
                }
                entry.data = payload;
                port.enqueue(entry);
            }
        }
    }

    public final void requestAddress() {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u83b7\u53d6\u901a\u8baf\u5730\u5740");
        // Sent to address 247 instead of the session target. The timeout unit follows the same
        // CAN-upgrade rule as sendEncryptedKey.
        sendPacket(new ContactAddressCommand(247));
        handler.sendEmptyMessageDelayed(16776965, session.isCanUpgrade() ? state.getTimeout() * 100L : state.getTimeout() * 1000L);
    }

    public final void sendPacData(byte[] data) {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u53d1\u9001PAC\u6570\u636e\u5305");
        sendPacket(new SendDataCommand(session.getTargetAddress(), data));
        // Used for type A packets: block 0 waits getFirstTimeout seconds, and later blocks wait
        // getPacketTimeout.
        handler.sendEmptyMessageDelayed(16776970, (state.getCurrentIndex() == 0 ? state.getFirstTimeout() : state.getPacketTimeout()) * 1000L);
    }

    public final void sendEndBurn() {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u7ed3\u675f\u70e7\u5f55");
        // The armed message resends the completion command and fails with offset 6.
        sendPacket(new CompleteBurnCommand(session.getTargetAddress()));
        handler.sendEmptyMessageDelayed(16776971, state.getTimeout() * 1000L);
    }

    public final void sendBurnInfo() {
        // Sends the bytes of the string "y" as data without arming any message, so nothing retries
        // it.
        byte[] payload = "y".getBytes();
        sendPacket(new SendDataCommand(session.getTargetAddress(), payload));
    }

    public final void sendAuth() {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u53d1\u9001\u8ba4\u8bc1");
        sendPacket(new AuthCommand(session.getTargetAddress()));
        // Retried through the authentication case until the limit, then failed with offset 2.
        handler.sendEmptyMessageDelayed(16776964, state.getTimeout() * 1000L);
    }

    public final void sendFirmwareData() {
        // For type A, the firmware header is a chain of packets, and the one whose id is
        // currentIndex + 1 is sent. For other types, the header is cut into packetSize slices.
        byte[] payload = session.getFirmware().getHeader();
        boolean shouldSend = false;

        if (session.isTypeA()) {
            LogUtil.logInfo("FireManager", "sendDataUpdateCommand-\u56fa\u4ef6\u6570\u636e\u53d1\u9001 \u603b\u6570:" + state.getBlockCount() + ",\u5f53\u524d\uff1a" + state.getCurrentIndex());
            // Each packet: 4-byte id, then a 2-byte data length at offset 8, after a 10-byte header.
            for (int offset = 0; offset < payload.length; ) {
                byte[] header = new byte[4];
                header[0] = payload[offset];
                header[1] = payload[offset + 1];
                header[2] = payload[offset + 2];
                header[3] = payload[offset + 3];
                int currentId = ByteUtils.bytesToInt(header);

                byte[] lengthBytes = new byte[2];
                lengthBytes[0] = payload[offset + 8];
                lengthBytes[1] = payload[offset + 9];
                int dataLength = ByteUtils.bytesToShort(lengthBytes);

                // Packets are found by id, not by position: with currentIndex 0, the walk skips
                // forward dataLength + 10 bytes at a time until it reaches id 1. The header must
                // be a well-formed chain, because each offset is read as a full 10-byte header.
                if (currentId == state.getCurrentIndex() + 1) {
                    byte[] finalData = new byte[dataLength + 10];
                    System.arraycopy(payload, offset, finalData, 0, finalData.length);

                    // Type D sessions send 5 ms later through the handler; all others send at
                    // once.
                    if (session.isTypeD()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendPacData(finalData);
                            }
                        }, 5L);
                    } else {
                        sendPacData(finalData);
                    }
                    shouldSend = true;
                    break;
                } else {
                    offset += dataLength + 10;
                }
            }
        } else {
            // Example: with packetSize 1024 and currentIndex 2, the slice is bytes 2048 to 3072.
            // The last block (currentIndex == blockCount - 1) runs to the end of the header array
            // instead.
            int segmentStart = state.getCurrentIndex() * state.getPacketSize();
            byte[] segment = Arrays.copyOfRange(payload, segmentStart,
                    state.getCurrentIndex() == state.getBlockCount() - 1 ? payload.length : state.getPacketSize() + segmentStart);
            LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u53d1\u9001PACX\u6570\u636e\u5305");
            sendPacket(new SendDataChunkCommand(segmentStart, session.getTargetAddress(), segment));
            handler.sendEmptyMessageDelayed(16776970, (state.getCurrentIndex() == 0 ? state.getFirstTimeout() : state.getPacketTimeout()) * 1000L);
            shouldSend = true;
        }

        // Only a type A search that finds no packet with the next id reaches this, failing with
        // offset 14.
        if (!shouldSend) {
            failStep(state.getTaskId(), 14, (short) -1);
        }
    }

    public void reset() {
        // The two lists are cleared in place rather than replaced, so other holders of those list
        // objects see them emptied.
        state = new BurnState();
        session = new BurnSession();
        deviceTree.clear();
        devices.clear();
        session.reset();
    }

    public void activateBus(boolean on) {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u6fc0\u6d3b\u603b\u7ebf");
        // With on true, the command is broadcast to 247 and nothing is armed. With on false, it
        // goes to the session target and a retry is armed.
        sendPacket(new ActivateBusCommand(on ? 247 : session.getTargetAddress()));
        if (!on) {
            handler.sendEmptyMessageDelayed(16776963, state.getTimeout() * 1000L);
        }
    }

    public final void sendNextBlock() {
        // Sends one register per call, draining sections 3, 4 and 5 in that order and then the
        // extra section. It then increments currentIndex and reports progress as burn type 1,
        // status 2. The 200 ms message it arms calls back here, which paces the next register.
        FirmwareBuffer buffer = session.getFirmware().getBmsConfig();
        if (!buffer.isFinished()) {
            if (!buffer.isFirstDone()) {
                sendDataFrame(3, buffer);
            } else if (!buffer.isSecondDone()) {
                sendDataFrame(4, buffer);
            } else if (!buffer.isThirdDone()) {
                sendDataFrame(5, buffer);
            } else if (!buffer.isExtraDone()) {
                // The extra section starts at register 225.
                int idx = buffer.getExtraIndex();
                byte[] raw = buffer.getExtraData();
                // Example: index 227 reads bytes 4 and 5 of the extra data, since that array
                // starts at register 225; extra registers go out as type 4 frames.
                int start = (idx - 225) * 2;
                byte[] seg = Arrays.copyOfRange(raw, start, start + 2);
                sendPacket(new DataFrameCmd(session.getTargetAddress(), (byte) 4, idx, seg));
                buffer.setExtraIndex(idx + 1);
            }
            int step = state.getCurrentIndex();
            state.setCurrentIndex(step + 1);
            sendFireCommand((byte) 1, (short) 2, state.getTaskId(), state.getProgress());
            handler.sendEmptyMessageDelayed(16776975, 200L);
        } else {
            LogUtil.logInfo("FireManager", "\u70e7\u5f55\u5b8cBMS\u914d\u7f6e\u6587\u4ef6\u6587\u4ef6");
            // Completion is reported with offset 16 before the burn-info packet is sent.
            completeStep(state.getTaskId(), 16, (short) -1);
            sendBurnInfo();
        }
    }

    public void startUpdate() {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u5f00\u59cb\u70e7\u5f55");
        Command command;
        // File-transfer sessions also pass the current device tree to the command. The armed
        // message restarts this step or fails with offset 3.
        if (session.isFileTransfer()) {
            command = new FileTransferCommand(session.getFormat(), session.getMode(), session.getTargetAddress(),
                    session.getFirmware(), session.getCurrentDevice(), deviceTree);
        } else {
            command = new StartBurnCommand(session.getMode(), session.getTargetAddress(), session.getFirmware(),
                    session.getFormat(), session.getCurrentDevice());
        }
        sendPacket(command);
        handler.sendEmptyMessageDelayed(16776967, state.getTimeout() * 1000L);
    }

    public void sendConfirm() {
        // Clears the device lists and the session's per-burn data, then picks the first step by
        // session type. A CAN upgrade is tested first, then C, D and B, and every other session
        // takes the stop-bus path.
        deviceTree.clear();
        devices.clear();
        session.reset();
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u8fdb\u5165\u66f4\u65b0");
        if (session.isCanUpgrade()) {
            // The broadcast activation arms no retry; address discovery then runs with retries
            // cleared.
            activateBus(true);
            state.setRetryCount(0);
            requestAddress();
        } else {
            if (session.isTypeC()) {
                LogUtil.logInfo("FireManager", "\u63a7\u5236\u9006\u53d8\u5668\u8fdb\u5165boot");
                sendPacket(new EmptyDataPacket(session.getTargetAddress()));
                // An empty packet goes to the target, and TransferRunnable runs 2 seconds later on
                // this handler.
                handler.postDelayed(new TransferRunnable(FireManager.this), 2000L);
            } else if (session.isTypeD()) {
                state.setRetryCount(0);
                sendAuth();
            } else if (session.isTypeB()) {
                // Type B burns the BMS configuration register by register, with the block count
                // set to the buffer's total count.
                FirmwareBuffer buffer = session.getFirmware().getBmsConfig();
                state.setCurrentIndex(0);
                state.setBlockCount(buffer.getTotalCount());
                sendNextBlock();
            } else {
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u505c\u6b62\u603b\u7ebf");
                // The stop-bus broadcast is followed 300 ms later by the case that begins bus
                // activation.
                sendPacket(new StopBusCommand(247));
                handler.sendEmptyMessageDelayed(16776961, 300L);
            }
        }
        // Set after the dispatch above, so listeners receive Start with offset 0 and data 0 once
        // the first commands are sent.
        state.setStep(BurnStep.Start);
        onProgress(state.getTaskId(), 0, (short) 0, state.getStep());
    }

    /**
     * taskId is cast to byte, so a task id above 255 keeps only its low 8 bits (300 becomes 44).
     */
    public final void sendFireCommand(byte burnType, short status, int taskId, int progress) {
        // The step becomes Fire before the reply is sent, so isTransferring returns true from here
        // on.
        state.setStep(BurnStep.Fire);
        state.getStep();
        port.sendUpdateReply(burnType, status, (byte) taskId, progress);
    }

    // Links the flat device list into a tree of up to four levels; each node states its child count.
    public final boolean buildDeviceTree(List<DeviceNode> devs) {
        // Expects devs in depth-first order, with each node followed by all its descendants.
        // cursor is advanced by every child count read, so the next child and finally the next
        // root are found by index. Example: root(2), child(2), g, g, child(0) puts the second
        // child at index 4 and the next root at 5. Only roots go into filtered, and every child
        // count must fit within the list.
        List<DeviceNode> filtered = new ArrayList<>();
        int cursor = 0;
        while (cursor < devs.size()) {
            DeviceNode dev = devs.get(cursor);
            filtered.add(dev);
            dev.setGroup(dev.getGroup());

            for (int i = 1; i <= dev.getChildCount(); i++) {
                DeviceNode child = devs.get(cursor + i);
                child.setGroup(dev.getGroup());
                child.setParentAddress(dev.getAddress());
                dev.getChildren().add(child);

                for (int j = 1; j <= child.getChildCount(); j++) {
                    DeviceNode grand = devs.get(cursor + i + j);
                    // Grandchildren get the root and child addresses joined as their parent
                    // address, and leaves get the three-level path; every linked node takes the
                    // root's group.
                    grand.setParentAddress(ByteUtils.concat(dev.getAddress(), child.getAddress()));
                    grand.setGroup(dev.getGroup());
                    child.getChildren().add(grand);

                    for (int k = 1; k <= grand.getChildCount(); k++) {
                        DeviceNode leaf = devs.get(cursor + i + j + k);
                        leaf.setParentAddress(ByteUtils.concat(dev.getAddress(), child.getAddress(), grand.getAddress()));
                        leaf.setGroup(dev.getGroup());
                        grand.getChildren().add(leaf);
                    }
                    cursor += grand.getChildCount();
                }
                cursor += child.getChildCount();
            }
            cursor += dev.getChildCount() + 1;
        }
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u538b\u7f29\u8bbe\u5907\u6811:" + filtered.size());
        deviceTree = filtered;
        // Returns whether a device of the session's type is accepted; as a side effect, this sets
        // the current device and route.
        return checkNextDevice();
    }

    public boolean checkNextDevice() {
        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u5224\u65ad\u662f\u5426\u7ee7\u7eed\u70e7\u5f55\u4e0b\u4e00\u4e2a\u8bbe\u5907");
        // The device type is the high byte of comAddr; for example, 12800 (0x3200) gives 50.
        // Matches are then sorted by ascending position.
        List<DeviceNode> result = collectDevices((short) (session.getComAddr() >> 8));
        Comparator<DeviceNode> comparator = new Comparator<DeviceNode>() {
            @Override
            public int compare(DeviceNode lhs, DeviceNode rhs) {
                return lhs.getPosition() - rhs.getPosition();
            }
        };
        result.sort(comparator);
        LogUtil.logInfo("FireManager", "startFirmwareUpdate:\u76ee\u6807\u70e7\u5f55\u8bbe\u5907\u6570\u91cf\uff1a" + result.size());

        if (result.size() > 0) {
            // Devices are burned from the last one backwards.
            if (session.getCurrentDevice() == null) {
                session.setCurrentDevice(result.get(result.size() - 1));
                LogUtil.logInfo("FireManager", "\u70e7\u5f55\u8bbe\u5907index:" + (result.size() - 1) +
                        " analyseFirmwareUpdate-\u5b58\u5728\u70e7\u5f55\u8bbe\u5907:" + ByteUtils.bytesToHex(session.getCurrentDevice().getAddress()));
            } else {
                // indexOf returns -1 when the current device is absent, so both that case and
                // reaching the first device end the walk with false.
                int idx = result.indexOf(session.getCurrentDevice());
                if (idx <= 0) return false;
                session.setCurrentDevice(result.get(idx - 1));
                LogUtil.logInfo("FireManager", "\u7ee7\u7eed\u70e7\u5f55\u8bbe\u5907index:" + (idx - 1) +
                        " analyseFirmwareUpdate-\u5b58\u5728\u70e7\u5f55\u8bbe\u5907:" + ByteUtils.bytesToHex(session.getCurrentDevice().getAddress()));
            }

            DeviceNode current = session.getCurrentDevice();
            // The route stored on the chosen device becomes the session route for the commands
            // that follow.
            session.setRoute(current.getRoute());
            Firmware firmware = session.getFirmware();

            // An invalid firmware rejects the device even though it has already been chosen as
            // current.
            if (firmware.isValid()) {
                boolean allowed = false;

                if (session.isTypeA()) {
                    String details = current.getVersion();
                    String target = firmware.getVersion();
                    LogUtil.logInfo("FireManager", "PAC\uff1a\u5f53\u524d\u7248\u672c\u53f7:" + details);
                    LogUtil.logInfo("FireManager", "PAC\uff1a\u70e7\u5f55\u7248\u672c\u53f7:" + target);
                    String chipName = firmware.getChipModel().name();
                    if (!target.contains(chipName)) {
                        return false;
                    }

                    // The seven characters after the chip type are the MCU and program id.
                    int start = chipName.length() + target.indexOf(chipName);
                    // Example: a chip name of length 4 found at index 2 gives start 6, so the id
                    // is characters 6 to 12. target must hold at least seven characters after the
                    // chip name.
                    String programId = target.substring(start, start + 7);
                    LogUtil.logInfo("FireManager", "\u70e7\u5f55\u7248\u672c\u53f7(MCU+\u7a0b\u5e8fID):" + programId);
                    // Force mode accepts the device even when its version string lacks the program
                    // id.
                    allowed = details.contains(programId) || session.getMode() == UpgradeMode.Force;
                } else {
                    String details = ByteUtils.bytesToHex(current.getProgramId()) +
                            ByteUtils.bytesToHex(current.getVersionCode());
                    String target = ByteUtils.bytesToHex(firmware.getProgramId()) +
                            ByteUtils.bytesToHex(firmware.getRomAddressVersion());
                    LogUtil.logInfo("FireManager", "PACX\uff1a\u5f53\u524d\u7248\u672c\u53f7:" + details);
                    LogUtil.logInfo("FireManager", "PACX\uff1a\u70e7\u5f55\u7248\u672c\u53f7:" + target);

                    // The modes relax in order: Normal needs the same chip, program id and version
                    // code, Advanced drops the version check, and Force needs only the same chip.
                    switch (session.getMode()) {
                        case Normal:
                            allowed = firmware.getChipModel() == current.getChipType() &&
                                    Arrays.equals(firmware.getProgramId(), current.getProgramId()) &&
                                    Arrays.equals(firmware.getRomAddressVersion(), current.getVersionCode());
                            break;
                        case Advanced:
                            allowed = firmware.getChipModel() == current.getChipType() &&
                                    Arrays.equals(firmware.getProgramId(), current.getProgramId());
                            break;
                        case Force:
                            allowed = firmware.getChipModel() == current.getChipType();
                            break;
                        // Any other mode leaves allowed false.
                        default:
                            break;
                    }
                }

                return allowed;
            } else {
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-\u56fa\u4ef6\u4fe1\u606f\u4e0d\u5408\u6cd5:" + session.getFirmware().getChipModel());
                return false;
            }
        }
        // An empty match list returns false without touching the current device.
        return false;
    }
}
