/*
 * Serves as the abstract base for device ports that answer a framed request protocol and drive
 * firmware burns. Incoming bytes go through handleBytes, which parses one message with
 * frameParser, hands it to dispatchCommand, then feeds any leftover bytes back in, so several
 * messages in one read are each handled in turn. dispatchCommand checks the session held in
 * connectState, routes each command type to devices, parsers and helpers reached through
 * MainService, and answers through sendReply, which encodes a frame stamped with the current time
 * in seconds and passes it to onReceive for the subclass to write out. Firmware work runs through
 * fireManager: startFirmwareUpdate builds and starts a BurnSession, analyseFirmwareReply advances
 * it on each device reply, and the anonymous FireManager's onProgress reports each step back
 * through sendStatus, sendResponse and baud rate changes.
 */
package device.base;

import app.device.BleDeviceHandler;
import app.device.CommandPort;
import app.device.ErrorLogger;
import app.device.FleetCircleManager;
import app.device.MessageBuilder;
import app.device.McuConfigModule;
import app.device.MultiRecordProtocol;
import app.device.ReadOnlyStateHandler;

import android.content.Context;
import android.os.Handler;

import android_serialport_api.SerialPort;

import app.util.ByteUtils;
import app.util.Checksum;

import app.support.CacheManager;
import app.support.FileUtil;
import app.support.LogUtil;

import app.protocol.CreateDatabaseCommandBody;
import app.protocol.DataChunk;
import app.protocol.DataFrame;
import app.protocol.FieldListCommandBody;
import app.protocol.ParsedFrame;
import app.protocol.PositionRange;
import app.protocol.ResultEntry;

import app.protocol2.CommandType;
import app.protocol2.Frame;

import app.firmware.DbRunnable;
import app.firmware.FileTransManager;
import app.firmware.FireManager;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;

import app.packet.PacketDecoder;

import model.DeviceNode;
import device.Firmware;
import model.FirmwareBuffer;

import meta.DeviceAddress;

import com.mibebex.mid.expand.largepack.LargePackManager;
import com.mibebex.mid.service.MainService;

import raldenia.AnyResponse;
import raldenia.ConfigResponse;
import raldenia.ConnectResponse;
import raldenia.ControlResponse;
import raldenia.HeartbeatResponse;
import raldenia.QueryResponse;

import device.codes.BaudRate;
import device.codes.DeviceTables;
import device.codes.PacketFormat;
import device.codes.UpgradeMode;
import device.codes.ChipModel;

import datatable.DataTableDataUnit;

import codec.segment.ParitySegment;


import fleet.FleetCache;
import fleet.FleetDataHelper;

import frame.CountedMessage;

import frame2.ConfigFrame;
import frame2.SegmentParser;
import frame2.StatusFrame;
import frame2.ValueFrame;

import parser.ConfigDataParser;

import parser.ControlDataParser;
import parser.CredentialParser;

import command.EntryListParser;
import command.StringListParser;

import parser.StartUpdateParser;
import parser.UpdateChunkParser;

import parser.DeviceEventParser;

import parser.ResultParser;

import port.Base485Port;

import burnstate.BurnSession;
import burnstate.BurnState;
import burnstep.BurnStep;

import app.messagetype.MessageType;

import app.message.MessageContext;

import message.FrameParser;

import app.frame.ResponseChecker;

import message.Message2;
import app.response.BaseResponse;

import callback.DataCallback;

import app.packet.DataPacket;

import listener.SegmentListener;
import response.Response;

import raldenia.FleetDataReply;
import parser.FleetEntryParser;

import request.Request;

import fleet.FleetEntry;

import app.command.SendDataCommand;

import command.CommandEntry;
import command.ItemDefinition;
import command.ItemRegistry;

import app.command.ContactAddressCommand;

import app.frame.Reply;

import device.DataTable;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Subclasses supply open and override the empty hooks, chiefly onReceive (the outgoing write path)
 * and onBaudRateChange. The base class holds the session, queues and burn state that those hooks
 * and the dispatch code share.
 */
public abstract class BasePort implements DataCallback {
    /**
     * The context is stored before fireManager is built because the anonymous subclass's
     * initializer copies BasePort.this.context. init runs last, so subclass setup sees a ready
     * parser and manager. Any exception is logged and swallowed, which leaves every field not yet
     * assigned as null.
     */
    public BasePort(Context context) {
        try {
            this.context = context;
            frameParser = new FrameParser();
            // The initializer block links the manager back to this port and its context.
            // onProgress is overridden here so that each burn step reported by the manager is
            // turned into status pushes, responses or baud changes on this port.
            fireManager = new FireManager() {
                {
                    port = BasePort.this;
                    context = BasePort.this.context;
                }

                // Posted 2 s after the ordinal-6 step to repeat that step's status report, because
                // that branch returns before the sendStatus call at the end of onProgress.
                private void resendProgress(int address, int status, short move) {
                    BasePort.this.sendStatus((byte) address, status, move);
                }

                @Override
                public void onProgress(int address, int status, short move, BurnStep step) {
                    // Holds response keys and their values; only the ordinal 2, 1 and 8 branches
                    // fill it and push it through sendResponse.
                    HashMap<Integer, byte[]> map = new HashMap<>();
                    // BurnStep is matched by its ordinal
                    switch (step.ordinal()) {
                        // Chooses follow-up work by session type. Type A replays the device's
                        // pending command after 1 s, and types B and C only log. The remaining
                        // types either check whether a reboot is needed and restart MCU
                        // configuration (extended header) or replay the pending command at once.
                        // Every path then reposts the status 2 s later instead of sending it now.
                        case 6: {
                            int deviceId = fireManager.session.getComAddr();
                            if (!fireManager.session.isTypeA()) {
                                if (!fireManager.session.isTypeC() && !fireManager.session.isTypeB()) {
                                    DeviceNode node = fireManager.session.getCurrentDevice();
                                    LogUtil.logInfo("BasePort", MessageBuilder.create("analyseFirmwareUpdate-烧录完成-设备ID:").append(ByteUtils.bytesToInt(node.getAddress())).toString());
                                    // With the extended header, the device's version code (a type
                                    // byte followed by two version bytes read as a short) is
                                    // compared with the firmware's ROM address version bytes laid
                                    // out the same way.
                                    if (fireManager.session.isExtendedHeader()) {
                                        byte deviceType = node.getVersionCode()[0];
                                        short deviceVersion = ByteUtils.bytesToShort(new byte[]{node.getVersionCode()[1], node.getVersionCode()[2]});
                                        byte fileType = fireManager.session.getFirmware().getRomAddressVersion()[0];
                                        short fileVersion = ByteUtils.bytesToShort(new byte[]{fireManager.session.getFirmware().getRomAddressVersion()[1], fireManager.session.getFirmware().getRomAddressVersion()[2]});
                                        // needReboot is set only when both type bytes are at most
                                        // 3 and either the types differ, or both are type 2 with
                                        // different versions where either side's version is 1, 10
                                        // or 13. Example: device type 2 version 10 against file
                                        // type 2 version 12 sets it; versions 12 and 14 do not. It
                                        // is never cleared here; startFirmwareUpdate clears it
                                        // before sessions that are neither type A nor type B.
                                        if (deviceType <= 3 && fileType <= 3 && (Math.abs(deviceType - fileType) > 0 || deviceType == 2
                                                && Math.abs(deviceVersion - fileVersion) > 0 && (deviceVersion == 10 || deviceVersion == 13 || fileVersion == 10
                                                || fileVersion == 13 || deviceVersion == 1 || fileVersion == 1))) {
                                            BasePort.this.needReboot = true;
                                        }
                                        LogUtil.logInfo("BasePort", MessageBuilder.create("checkBurnOkReboot-烧录后是否重启：").append(BasePort.this.needReboot).toString());
                                        if (BasePort.this.needReboot) {
                                            // Status 19 with position -1 is pushed to report that
                                            // a reboot follows.
                                            BasePort.this.sendStatus((byte) address, 19, (short) -1);
                                        }
                                        // The large-package step runs only when the CommandPort's
                                        // value at (16776960, 286) begins with byte 1. If the
                                        // status file then reads "3", the app update runs; any
                                        // other content reports an MCU failure.
                                        if (CommandPort.getInstance(context) != null && CommandPort.getInstance(context).getData(16776960, 286)[0] == 1) {
                                            LargePackManager largePackManager = LargePackManager.getInstance();
                                            LargePackManager.UpdateStatus updateStatus = LargePackManager.UpdateStatus.Update_App;
                                            String type = String.valueOf(3);
                                            if (type.equals(FileUtil.readFile(largePackManager.statusFile))) {
                                                largePackManager.runUpdate(updateStatus);
                                            } else {
                                                largePackManager.reportStatus(LargePackManager.UpdateStatus.Update_Mcu_Fail);
                                            }
                                        }
                                        // After 3 s the module registered under short key 71 has
                                        // its baud switch count reset and restarts configuration
                                        // for targetIds. The cast requires that entry to be a
                                        // McuConfigModule, and MainService must be running at that
                                        // time.
                                        BasePort.this.handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                McuConfigModule module = (McuConfigModule) MainService.getInstance().getShortPortMap().get((short) 71);
                                                module.baudSwitchCount = 0;
                                                module.beginConfig(BasePort.this.targetIds);
                                            }
                                        }, 3000L);
                                    } else {
                                        // Without the extended header, the device registered under
                                        // the burned address gets its pending command sent at
                                        // once, if it has one.
                                        BaseDevice device = (BaseDevice) MainService.getInstance().getPortMap().get(deviceId);
                                        if (device != null && device.getPendingCommand(deviceId) != null) {
                                            device.sendTo(deviceId, device.getPendingCommand(deviceId));
                                        }
                                    }
                                } else {
                                    LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-烧录完成-设备ID:" + deviceId);
                                }
                            } else {
                                // Type A sessions wait 1 s before replaying the pending command,
                                // unlike the immediate replay on the non-extended path above.
                                BasePort.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseDevice device = (BaseDevice) MainService.getInstance().getPortMap().get(deviceId);
                                        if (device != null && device.getPendingCommand(deviceId) != null) {
                                            device.sendTo(deviceId, device.getPendingCommand(deviceId));
                                        }
                                    }
                                }, 1000L);
                            }
                            // Every path through this case reaches this line, so the status for
                            // this step goes out only through the delayed resend.
                            BasePort.this.handler.postDelayed(() -> resendProgress(address, status, move), 2000L);
                            return;
                        }
                        // Key 257 gets the two bytes 0 and 1, and key 258 gets the burned address,
                        // pushed together in one response map.
                        case 2: {
                            LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-开始固件升级");
                            map.put(257, new byte[]{00, 01});
                            map.put(258, ByteUtils.intToBytes(fireManager.session.getComAddr()));
                            BasePort.this.sendResponse(map);
                            return;
                        }
                        // Sends an update reply with status 3 and progress 0, then pushes the
                        // burned address under key 258 as a separate map.
                        case 1: {
                            LogUtil.logInfo("BasePort", "firmWareRecieve-开始固件文件接收");
                            BasePort.this.sendUpdateReply((byte) 0, (short) 3, (byte) 0, 0);
                            map.put(258, ByteUtils.intToBytes(fireManager.session.getComAddr()));
                            BasePort.this.sendResponse(map);
                            return;
                        }
                        // Zeroes keys 257 and 259 in one push; unlike sendStatus, no key 288 entry
                        // is sent.
                        case 8: {
                            LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-强行终止传输");
                            map.put(257, new byte[]{00, 00});
                            map.put(259, new byte[]{00, 00});
                            BasePort.this.sendResponse(map);
                            return;
                        }
                        // A failure with status 1 is retried at another baud rate before giving
                        // up. With the extended header, the first failure flips the port's own
                        // rate and resends the confirm. Fallback sessions first retry at the
                        // target baud, then once more at 38400 if the target was 115200. Otherwise
                        // the fallback baud is restored and the bus reactivated. Each retry flag
                        // is set before retrying, so each retry runs at most once, and every path
                        // that does not retry reaches sendStatus below.
                        case 7: {
                            if (status == 1 && fireManager.session.isExtendedHeader() && !fireManager.session.isSecondBaud()) {
                                LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-切换波特率后重新尝试");
                                fireManager.session.setSecondBaud(true);
                                // Flips between the two rates: 115200 becomes 750000, and any
                                // other current rate becomes 115200.
                                if (BasePort.this.baudRate == BaudRate.R_115200) {
                                    BasePort.this.baudRate = BaudRate.R_750000;
                                } else {
                                    BasePort.this.baudRate = BaudRate.R_115200;
                                }
                                BasePort.this.onBaudRateChange(BasePort.this.baudRate);
                                // Pushes an all-zero status before the confirm, so the retry
                                // starts with cleared progress.
                                BasePort.this.sendStatus((byte) 0, 0, (short) 0);
                                fireManager.sendConfirm();
                                return;
                            } else {
                                if (fireManager.session.isFallback()) {
                                    if (!fireManager.session.isSecondBaud() && status == 1) {
                                        LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-烧录激活总线失败使用目标波特率重试");
                                        fireManager.session.setSecondBaud(true);
                                        BasePort.this.onBaudRateChange(fireManager.session.getTargetBaud());
                                        fireManager.sendConfirm();
                                        return;
                                    } else if (fireManager.session.isSecondBaud() && status == 1 && fireManager.session.getTargetBaud() == BaudRate.R_115200) {
                                        fireManager.session.setTargetBaud(BaudRate.R_38400);
                                        LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-烧录激活总线失败使用二级波特率38400重试一次");
                                        BasePort.this.onBaudRateChange(fireManager.session.getTargetBaud());
                                        fireManager.sendConfirm();
                                        return;
                                    } else {
                                        LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-烧录失败恢复波特率");
                                        BasePort.this.onBaudRateChange(fireManager.session.getFallbackBaud());
                                        fireManager.activateBus(true);
                                    }
                                }
                            }
                            break;
                        }
                        // Moves the port to the session's target baud and returns without a status
                        // push.
                        case 3: {
                            LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-调整目标波特率");
                            BasePort.this.onBaudRateChange(fireManager.session.getTargetBaud());
                            return;
                        }
                        // Moves the port back to the session's fallback baud and returns without a
                        // status push.
                        case 5: {
                            LogUtil.logInfo("BasePort", "analyseFirmwareUpdate-恢复波特率");
                            BasePort.this.onBaudRateChange(fireManager.session.getFallbackBaud());
                            return;
                        }
                        default:
                            break;
                    }
                    // Reached by ordinal 7 when no retry was started and by every ordinal without
                    // its own case. All other branches return before this line.
                    BasePort.this.sendStatus((byte) address, status, move);
                }
            };
            // Runs after fireManager exists, so subclass init code can use it.
            init();
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("BasePort-Exception:"), "BasePort");
        }
    }

    /**
     * Left to subclasses to open their link; the base class never calls it.
     */
    public abstract void open();

    public void init() {
    }

    /**
     * readyLatch starts with a count of one, so the first call releases any waiting thread and
     * later calls have no further effect.
     */
    public void releaseLatch() {
        CountDownLatch latch = this.readyLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Receives every encoded outgoing frame from sendReply. The base does nothing, so a subclass
     * must override it for any reply to leave the port.
     */
    public void onReceive(byte[] data) {
    }

    @Override
    public void onData(byte[] data) {
    }

    /**
     * Handles one parsed message and answers on the same frame. Most failures are answered with a
     * two-byte code from ByteUtils.shortToBytes. For example, 0x000F is sent when a device, table
     * or item definition lookup comes back null, 0x0003 when an item or port is missing, and
     * 0x0010 when a range or update frame fails to parse.
     */
    public void dispatchCommand(Message2 message) {
        // An invalid message is dropped without any reply.
        if (!message.isValid()) {
            return;
        }

        Frame frame = message.getFrame();
        Objects.toString(message.getType());

        int count = LogUtil.logCount;

        // Updates, history and file transfers need a login: without one they are answered 0x1F, and a
        // file block is dropped.
        if (!isLoggedIn()) {
            switch (message.getType()) {
                case START_END_UPDATE_SEND:
                case UPDATE_SEND:
                case QUERY_DATABASE:
                case OPERATION_DATABASE:
                case FILE_TRANSFER_CMD_SEND:
                    sendBytes(ByteUtils.shortToBytes(0x001F), frame);
                    return;
                case FILE_TRANSFER_DATA_SEND:
                    return;
            }
        }

        switch (message.getType()) {
            // Each connect draws a fresh 4-byte session key from SecureRandom and stores it with
            // the sender's source id in connectState. The reply carries status 0 and the key. The
            // state becomes CONNECTED, which is not LOGIN, so commands behind the login check are
            // still refused.
            case CONNECT_SEND: {
                SecureRandom random = new SecureRandom();
                byte[] sessionKey = new byte[4];
                random.nextBytes(sessionKey);
                connectState.sessionKey = sessionKey;
                connectState.sourceId = frame.getSourceId();
                sendReply(new ConnectResponse(0, frame, connectState.sessionKey));
                connectState.state = MessageType.CONNECTED;
                break;
            }
            case CONFIG_SEND:
            case CONTROL_SEND: {
                DataFrame dataFrame;
                boolean isConfig = (message.getType() == CommandType.CONFIG_SEND);
                // 0x1000 serves both as the length that marks a login request and as the default
                // upper bound of the table sub-key range below.
                final int CONNECT_SEND_LENGTH = 0x1000;
                if (isConfig) {
                    dataFrame = new ConfigDataParser().parseWith(message, connectState);
                } else {
                    dataFrame = new ControlDataParser().parseWith(message, connectState);
                    //登录
                    if (dataFrame.getId() == 0xFFFF00 && dataFrame.getLength() == CONNECT_SEND_LENGTH){
                        // Login succeeds if the two credential strings match the built-in admin
                        // account, or else if the frame payload equals the user bytes stored at
                        // (16776960, 30) on the CommandPort under short key -1. Any count other
                        // than two strings fails. Result 0 moves the session to LOGIN inside
                        // sendLoginResult, result 1 leaves it unchanged, and the message ends here
                        // either way.
                        String[] userList = new CredentialParser().parseWith(message, connectState);
                        boolean success = false;
                        if (userList.length == 2){
                            if (userList[0].equals("admin") && userList[1].equals("<ADMIN_PASSWORD>")){
                                success = true;
                            }else if (MainService.getInstance() != null){
                                CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
                                byte[] user = port.getData(16776960, 30);
                                success = Arrays.equals(dataFrame.getPayload(), user);
                            }
                        }
                        sendLoginResult(success? 0 :1, frame);
                        return;
                    }
                }
                // Other writes need a login and a running MainService. The target device is looked
                // up by the frame's id, and the length field is used as the sub-key.
                if (isLoggedIn() && MainService.getInstance() != null) {
                    int deviceId = dataFrame.getId();
                    int subKey = dataFrame.getLength();
                    BaseDevice device = (BaseDevice) MainService.getInstance().getPortMap().get(deviceId);
                    // straightFlag is the id without its low byte, cut to a short; for example id
                    // 0x801005 gives 0x8010.
                    short straightFlag = (short) (deviceId >> 8);
                    if (device != null) {
                        // Config writes are length-checked against the device's declared data
                        // length, except for ids whose flag is 0xFFFF. A mismatch is answered with
                        // 0x0004 before any table lookup.
                        if (isConfig && straightFlag != (short) 0xFFFF) {
                            if (dataFrame.getPayload().length != device.getDataLength(deviceId, subKey)) {
                                sendBytes(ByteUtils.shortToBytes(0x0004), frame);
                                return;
                            }
                        }
                        // Sub-keys from 0x100 up to 512 (for id 16776960 or flag 0x8010) or up to
                        // 0x1000 (any other id), upper bound excluded, are table writes handled by
                        // parseResponse. A device with no table for the id gets 0x000F instead.
                        // Example: for id 16776960, sub-key 0x200 equals the bound, so it falls
                        // through to the version table checks.
                        if (subKey >= 0x100 && subKey < (deviceId == 16776960 || straightFlag == (short) 0x8010 ? 512 : CONNECT_SEND_LENGTH)) {
                            if ((HashMap) device.getDataTable().get(deviceId) == null) {
                                sendBytes(ByteUtils.shortToBytes(0x000F), frame);
                            } else {
                                sendBytes(device.parseResponse(dataFrame), frame);
                            }
                            return;
                        }
                        // Outside that range, the id must have a version table (else 0x000F) that
                        // holds the sub-key (else 0x0003).
                        if (device.versionTable.get(deviceId) == null) {
                            sendBytes(ByteUtils.shortToBytes(0x000F), frame);
                            return;
                        }
                        if (device.versionTable.get(deviceId).get(subKey) == null) {
                            sendBytes(ByteUtils.shortToBytes(0x0003), frame);
                            return;
                        }
                        // A device port must be registered for the id unless the flag is 0x4E or
                        // 0xFFFF, so buildPacket may receive a null port only for those two flags.
                        // A null result from buildPacket sends no reply.
                        BasePort port = (BasePort) MainService.getInstance().getDevicePorts().get(deviceId);
                        if (straightFlag != (short) 0x4E && straightFlag != (short) 0xFFFF && port == null) {
                            sendBytes(ByteUtils.shortToBytes(0x0003), frame);
                            return;
                        }
                        byte[] response = device.buildPacket(port, this, dataFrame, frame);
                        if (response != null) {
                            sendBytes(response, frame);
                        }
                        return;
                    } else {
                        // With no device for the id, config writes are answered with error 6.
                        // Control writes fall through to the login result below.
                        if (isConfig) {
                            sendError(6, frame);
                            return;
                        }
                    }
                } else if (isConfig) {
                    sendError(6, frame);
                    return;
                }
                // Reached only by control writes that had no login, no MainService or no device.
                // Each gets login result 7, which leaves the session state unchanged.
                sendLoginResult(7, frame);
                break;
            }
            // Reads a range of item values and answers with one QueryResponse. Only ranges for
            // which isEmptyRange returns true are served; any other range is answered with 0x0010.
            case QUERY_SEND: {
                PacketDecoder decoder = new PacketDecoder();
                PositionRange positionRange = decoder.parseWith(message, connectState);
                ArrayList<Byte> bytes = new ArrayList<>();
                if (positionRange.isEmptyRange()) {
                    if (ItemRegistry.getInstance() == null) {
                        sendBytes(ByteUtils.shortToBytes(0x001D), frame);
                        return;
                    }
                    int key = positionRange.getStartPos();
                    // Both offsets are cut to shorts, so an offset of 0x8000 becomes -32768 in
                    // start. The count sent back further down is computed from the original
                    // offsets.
                    int start = (short) positionRange.getStartOffset();
                    short end = (short) positionRange.getEndOffset();
                    // A single-position query on key 16776960 at a position listed by the
                    // CommandPort's supported commands is handed to that device, which sends its
                    // own answer.
                    if (key == 16776960 && start == end) {
                        CommandPort port = (CommandPort) MainService.getInstance().getPortMap().get(16776960);
                        if (port != null) {
                            List<Short> supportedCommands = port.getSupportedCommands();
                            if (supportedCommands.contains((short) start)) {
                                BaseDevice device = (BaseDevice) MainService.getInstance().getPortMap().get(16776960);
                                device.onPacketReceived(this, positionRange, frame);
                                return;
                            }
                        }
                    }
                    // Keys with flag -32765 hand a single-position query at 0x0201 to the
                    // BleDeviceHandler registered under the key, if there is one.
                    short straightKey = (short) (key >> 8);
                    if (straightKey == -32765 && start == end) {
                        BleDeviceHandler port = (BleDeviceHandler) MainService.getInstance().getPortMap().get(key);
                        if (port != null) {
                            List<Short> supportedCommands = new ArrayList<>();
                            supportedCommands.add((short) 0x0201);
                            if (supportedCommands.contains((short) start)) {
                                port.onPacketReceived(this, positionRange, frame);
                                return;
                            }
                        }
                    }
                    // Keys with flag 0x8010 hand a single-position query at 0x0200 to the
                    // registered MultiRecordProtocol in the same way.
                    if (straightKey == (short) 0x8010 && start == end) {
                        MultiRecordProtocol port = (MultiRecordProtocol) MainService.getInstance().getPortMap().get(key);
                        if (port != null) {
                            List<Short> supportedCommands = new ArrayList<>();
                            supportedCommands.add((short) 0x0200);
                            if (supportedCommands.contains((short) start)) {
                                port.onPacketReceived(this, positionRange, frame);
                                return;
                            }
                        }
                    }
                    // Position 0x0200 on key 16776960 lists every registered node as its addr
                    // bytes, address, version bytes and one child-count byte, one node after
                    // another, in the ConcurrentHashMap's iteration order, which the map does not
                    // fix.
                    if (key == 16776960 && start == end && start == 0x02_00) {
                        final ConcurrentHashMap<Integer, DeviceNode> deviceMap = ItemRegistry.getInstance().nodeMap;
                        for (Integer id : deviceMap.keySet()) {
                            for (int i = 0; i < deviceMap.get(id).getAddrBytes().length; i++) {
                                bytes.add(deviceMap.get(id).getAddrBytes()[i]);
                            }
                            for (int i = 0; i < deviceMap.get(id).getAddress().length; i++) {
                                bytes.add(deviceMap.get(id).getAddress()[i]);
                            }
                            for (int i = 0; i < deviceMap.get(id).getVersionBytes().length; i++) {
                                bytes.add(deviceMap.get(id).getVersionBytes()[i]);
                            }
                            bytes.add((byte) deviceMap.get(id).getChildCount());
                        }
                    } else if (start == 0x02_00 && start == end) {
                        if (MainService.getInstance().getPortMap().get(key) != null) {
                            byte[] data = ((BaseDevice) MainService.getInstance().getPortMap().get(key)).getExtraData();
                            for (int i = 0; i < data.length; i++) {
                                bytes.add(data[i]);
                            }
                        }
                    } else {
                        // Otherwise each position from start to end, inclusive, is read from the
                        // key's ItemDefinition values and appended in order. A missing position
                        // aborts the query with 0x0003, a missing definition with 0x000F and any
                        // exception with 0x001D, so partial results are never sent. Example:
                        // offsets 3 to 5 append values 3, 4 and 5. When start is above end,
                        // nothing is read and an empty value is sent.
                        while (start <= end) {
                            try {
                                ItemDefinition generator = ItemRegistry.getInstance().get(key);
                                if (generator == null) {
                                    sendBytes(ByteUtils.shortToBytes(0x000F), frame);
                                    return;
                                }
                                HashMap<Integer, byte[]> values = generator.values;
                                if (values != null && values.get(start) != null) {
                                    // Position 0x02 on key 16776960 is replaced by the
                                    // CommandPort's current time (0 when no port is registered)
                                    // when the first whitelist id is 19968.
                                    if (key == 16776960 && start == 0x02
                                            && !MainService.getInstance().getWhiteListIds().isEmpty()
                                            && ((Integer) MainService.getInstance().getWhiteListIds().get(0)).intValue() == 19968) {
                                        CommandPort port = (CommandPort) MainService.getInstance().getPortMap().get(key);
                                        byte[] b = ByteUtils.intToBytes(port != null ? port.getCurrentTime() : 0);
                                        for (int i = 0; i < b.length; i++) {
                                            bytes.add(b[i]);
                                        }
                                    } else {
                                        byte[] b = (byte[]) values.get(start);
                                        for (int i = 0; i < b.length; i++) {
                                            bytes.add(b[i]);
                                        }
                                    }
                                } else {
                                    sendBytes(ByteUtils.shortToBytes(0x0003), frame);
                                    return;
                                }
                                start++;
                            } catch (Exception e) {
                                LogUtil.logError("BasePort", MessageBuilder.create("sendSearchData-Exception:").append(e.getMessage()).toString());
                                sendBytes(ByteUtils.shortToBytes(0x001D), frame);
                                return;
                            }
                        }
                    }
                } else {
                    sendBytes(ByteUtils.shortToBytes(0x0010), frame);
                    return;
                }
                // The count includes both ends of the range; offsets 2 to 4 give 3.
                short positionNum = (short) (positionRange.getEndOffset() - positionRange.getStartOffset() + 1);
                byte[] value = ByteUtils.toByteArray(bytes);
                DataPacket packet = new DataPacket(positionRange, (short) 0, positionNum, value);
                QueryResponse packetFrame = new QueryResponse(packet, frame);
                sendReply(packetFrame);
                break;
            }
            case START_END_UPDATE_SEND: {
                byte[] payload;
                ParsedFrame parsedPack = new StartUpdateParser().parseWith(message, connectState);
                if (parsedPack.isValid()) {
                    // The frame id names the device that the update targets; its registered port
                    // is checked on Start.
                    int deviceId = parsedPack.getFrameId();
                    switch (parsedPack.getCommandType()) {
                        case Start: {
                            //安全验证
                            CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
                            boolean isMsgSend = false;
                            if (port != null) {
                                byte[] auth = port.getData(16776960, 257);
                                //开启安全验证
                                if (auth != null && auth[0] != 0x00) {
                                    isMsgSend = true;
                                }
                            }
                            if (!isMsgSend){
                                if (MainService.getInstance().getDevicePorts().get(deviceId) != null) {
                                    int burnType = parsedPack.getFlags();
                                    byte[] md5 = parsedPack.getPayload();
                                    PacketFormat format = parsedPack.getSubType();
                                    UpgradeMode mode = parsedPack.getResultCode();
                                    // Records and reports the Transfer step before the MD5
                                    // comparison below, so the report goes out even when the state
                                    // is about to be replaced.
                                    fireManager.state.setStep(BurnStep.Transfer);
                                    fireManager.onProgress(fireManager.state.getTaskId(), 0, (short) 0, fireManager.state.getStep());
                                    //根据MD5判断是否为新的固件
                                    if (!Arrays.equals(fireManager.state.getMd5() , md5) || burnType != fireManager.state.getBlockCount()){
                                        fireManager.state = new BurnState();
                                    }
                                    // Format, mode, block count and MD5 are set after the reset
                                    // check, so they apply to whichever state survived. The reply
                                    // is status 0 followed by the state's four-byte status code.
                                    fireManager.session.setFormat(format);
                                    fireManager.session.setMode(mode);
                                    fireManager.state.setBlockCount(burnType);
                                    fireManager.state.setMd5(md5);
                                    payload = ByteUtils.concat(ByteUtils.shortToBytes(0), ByteUtils.intToBytes(fireManager.state.getStatusCode()));
                                } else {
                                    LogUtil.logError("BasePort", "firmWareReceive-找不到设备ID");
                                    payload = ByteUtils.shortToBytes(0x000F);
                                }
                            }else {
                                payload = ByteUtils.shortToBytes(0x001F);
                            }
                            break;
                        }
                        // Only an active transfer can finish. The MD5 and block count sent with
                        // Done must match what Start recorded; the session then starts burning the
                        // collected firmware and MainService runs the update (mode 1 unless the
                        // format is Pac, forced when the mode is Force). A mismatch resets the
                        // state and answers 0x0019. An inactive state is treated as a cancel: it
                        // reports Cancel, replaces the session and answers status 0.
                        case Done: {
                            if (fireManager.state.isActive()) {
                                int burnType = parsedPack.getFlags();
                                byte[] md5 = parsedPack.getPayload();
                                fireManager.sendFireCommand((byte) 0, (short) 3, 0, 100);
                                BurnSession session;
                                if (Arrays.equals(fireManager.state.getMd5() , md5) && burnType == fireManager.state.getBlockCount()) {
                                    LogUtil.logInfo("FireManager", "firmWareReceive-开始固件文件接收完毕-开始烧录");
                                    fireManager.session.startBurn(fireManager.state.getFirmware());
                                    session = fireManager.session;
                                } else {
                                    fireManager.state = new BurnState();
                                    LogUtil.logInfo("FireManager", "firmWareReceive-md5不一致-终止传输");
                                    session = null;
                                }
                                //固件升级
                                if (session != null) {
                                    boolean isMcuRun = session.getFormat() != PacketFormat.Pac;
                                    MainService.getInstance().startFirmwareUpdate(isMcuRun ? 1 : 0, deviceId, session.getMode() == UpgradeMode.Force, session.getFirmware().getImage(), session.getFirmware().getHeader(), session.getFirmware().getSize());
                                    payload = ByteUtils.concat(ByteUtils.shortToBytes(0), ByteUtils.intToBytes(fireManager.state.getStatusCode()));
                                } else {
                                    payload = ByteUtils.shortToBytes(0x0019);
                                }
                            } else {
                                fireManager.state.setStep(BurnStep.Cancel);
                                fireManager.onProgress(fireManager.state.getTaskId(), 0, (short) 0, fireManager.state.getStep());
                                fireManager.session = new BurnSession();
                                LogUtil.logInfo("FireManager", "firmWareRecieve-强行终止传输");
                                payload = ByteUtils.concat(ByteUtils.shortToBytes(0), ByteUtils.intToBytes(fireManager.state.getStatusCode()));
                            }
                            break;
                        }
                        // Any other command type only reports status 0 and the current status
                        // code.
                        default: {
                            payload = ByteUtils.concat(ByteUtils.shortToBytes(0), ByteUtils.intToBytes(fireManager.state.getStatusCode()));
                        }
                    }
                } else {
                    // A frame that fails to parse is answered with 0x0010.
                    payload = ByteUtils.shortToBytes(0x0010);
                }
                sendBytes(payload, frame);
                break;
            }
            case UPDATE_SEND: {
                byte[] payload;

                UpdateChunkParser parser = new UpdateChunkParser();
                // Starts as 0x001F so that an exception before a block is stored is answered with
                // that code.
                byte[] cmdId = ByteUtils.shortToBytes(0x001f);

                try {
                    DataChunk chunk = parser.parseWith(message, connectState);
                    if (chunk.hasData()) {
                        // The chunk's size field carries the block index; putBlock stores the data
                        // under it, and the block is marked current before progress is reported.
                        int blockId = chunk.getSize();
                        byte[] data = chunk.getData();
                        fireManager.state.setCurrentIndex(blockId);
                        fireManager.state.putBlock(blockId, data);
                        fireManager.sendFireCommand((byte) 0, (short) 3, 0, fireManager.state.getProgress());
                        cmdId = ByteUtils.shortToBytes(0);
                    } else {
                        // A chunk without data is answered with 0x0012 and nothing is stored.
                        cmdId = ByteUtils.shortToBytes(0x0012);
                    }
                    payload = cmdId;
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("firmWareReceive-开始固件文件接收0072-Exception:"), "BasePort");
                    payload = cmdId;
                }
                sendBytes(payload, frame);
                break;
            }
            case HEARTBEAT_SEND: {
                // Answers status 0 on the same frame; no session state changes.
                sendReply(new HeartbeatResponse(0, frame));
                break;
            }
            //查询设备事件发送
            case QUERY_DEVICE_EVENT_SEND: {
                DeviceEventParser searchParser = new DeviceEventParser();
                // The parsed entry's index is used as the device id. An invalid entry or unknown
                // device is answered with 0x000F, and a null result from buildReply sends nothing.
                ResultEntry entry = searchParser.parseWith(message,connectState);
                BaseDevice device = (BaseDevice) MainService.getInstance().getPortMap().get(entry.getIndex());
                if (device == null || !entry.isValid()) {
                    sendBytes(ByteUtils.shortToBytes(0x000F), frame);
                    return;
                }
                byte[] result = device.buildReply(this, entry, frame);
                if (result != null) {
                    sendBytes(result, frame);
                }
                break;
            }
            case QUERY_DATABASE: {
                // The raw payload goes to MainService and its returned bytes are sent as they are.
                // The login check above already blocks this case without a session.
                byte[] cmdId = MainService.getInstance().queryHistoryData(message.getPayload());
                sendBytes(cmdId, frame);
                break;
            }
            case OPERATION_DATABASE: {
                // Same pattern as the history query, handled by queryMissingTables.
                byte[] cmdId = MainService.getInstance().queryMissingTables(message.getPayload());
                sendBytes(cmdId, frame);

                break;
            }
            //文件传输
            case FILE_TRANSFER_CMD_SEND: {
                byte[] payload = FileTransManager.getInstance().handleTransferCommand(message.getPayload(), connectState);
                // A null result from the transfer manager is answered with 0x001F.
                payload = payload == null ? ByteUtils.shortToBytes(0x001F) : payload;
                sendBytes(payload, frame);
                break;
            }
            case FILE_TRANSFER_DATA_SEND: {
                // The first four payload bytes are the block id and the rest is the block, which
                // replaces any earlier block with the same id. Progress is the share of distinct
                // blocks held, pushed only when the whole percentage changes; for example 37 of
                // 200 blocks gives 18 (18.5 truncated). Data blocks get no reply.
                FileTransManager transManager = FileTransManager.getInstance();
                byte[] payload = message.getPayload();
                int blockId = ByteUtils.bytesToInt(new byte[]{payload[0], payload[1], payload[2], payload[3]});
                int length = payload.length - 4;
                byte[] block = new byte[length];
                System.arraycopy(payload, 4, block, 0, length);
                transManager.blocks.put(blockId, block);
                if (MainService.getInstance() != null && transManager.blockCount != 0) {
                    int progress = (int) ((float) transManager.blocks.size() / transManager.blockCount * 100.0F);
                    if (transManager.lastBlock != progress) {
                        transManager.lastBlock = progress;
                        MainService.getInstance().pushProgress(0, (byte) 0, 0, -1, progress);
                    }
                }
                break;
            }
            case QUERY_WITH_PARAMETERS_SEND: {
                byte[] data;

                try {
                    // Payload layout as read here: bytes 1–3 are the device id (its high byte
                    // forced to 0), bytes 4–5 the command id, byte 6 the parameter count n, then n
                    // parameter bytes from index 7. Example: n = 3 needs at least 10 bytes, or
                    // 0x001D is sent.
                    final byte[] payload = frame.getPayload();
                    int size = payload[6] & 0xFF;

                    if (payload.length < size + 7) {
                        data = ByteUtils.shortToBytes(0x001D);
                    } else {
                        int deviceId = ByteUtils.bytesToInt(new byte[]{0x00, payload[1], payload[2], payload[3]});
                        short commandId = ByteUtils.bytesToShort(new byte[]{payload[4], payload[5]});
                        byte[] params = new byte[size];
                        System.arraycopy(payload, 7, params, 0, size);
                        BaseDevice device = (BaseDevice) MainService.getInstance().getPortMap().get(deviceId);
                        if (device != null) {
                            // The device answers through the callback, so this case returns
                            // without sending anything itself. An unknown device is answered with
                            // 0x001D and any exception with 0x001F.
                            device.onEvent(commandId, params, new ReplyCallbackImpl(BasePort.this, frame) {
                                @Override
                                public void onReply(byte[] result) {
                                    // The reply is 9 bytes plus the result. Bytes 2–6 copy payload
                                    // bytes 1–5 (device id and command id), bytes 7–8 are 0x00
                                    // 0x01, bytes 0–1 stay zero and the result follows. A 4-byte
                                    // result gives 13 bytes.
                                    byte[] res = new byte[result.length + 9];
                                    System.arraycopy(payload, 1, res, 2, 5);
                                    res[7] = 00;
                                    res[8] = 01;
                                    System.arraycopy(result, 0, res, 9, result.length);
                                    sendBytes(res, frame);
                                }
                            });
                            return;
                        } else {
                            data = ByteUtils.shortToBytes(0x001D);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logError("BasePort", MessageBuilder.create("serachByParam-Exception:").append(e.getMessage()).toString());
                    data = ByteUtils.shortToBytes(0x001F);
                }
                sendBytes(data, frame);
                break;
            }
            case FLEET_DATA_PROTOCOL_CONTENT_SEND: {
                // Parses one fleet table request and dispatches on its command to FleetDataHelper
                // or FleetCache. Unknown commands get a CountedMessage built with 241. A failed
                // parse or handler is logged and sends nothing, as does a handler that returns
                // null; any other response goes out with status 0.
                Response response = null;

                FleetDataHelper fleetDataHelper = FleetDataHelper.getInstance();
                try {
                    ResultParser parser = new ResultParser(false);
                    Request cmd = parser.parseWith(message, connectState);
                    switch (cmd.getCommand()) {
                        case GET_DATA_TABLE_INFO_LIST: {
                            response = fleetDataHelper.listFleets(cmd);
                            break;
                        }
                        case GET_DATA_TABLE_FORMAT: {
                            // The payload is read as a device address, and the fleet table found
                            // for it is turned into a packet by ParitySegment together with the
                            // command.
                            DeviceAddress address = DeviceAddress.fromBytes(cmd.getPayload());
                            DataTable dataTable = FleetCache.getInstance().findFleet(address);
                            SegmentListener type = cmd.getCommand();
                            response = new ParitySegment(dataTable, type).toPacket();
                            break;
                        }
                        case GET_DATA_TABLE_CONTENT: {
                            response = fleetDataHelper.searchFleets(cmd);
                            break;
                        }
                        case CONFIG_DATA_TABLE_PARAMETERS: {
                            response = fleetDataHelper.updateFleet(cmd);
                            break;
                        }
                        case CREATE_SHORT_DATA_TABLE: {
                            response = fleetDataHelper.createFleet(cmd);
                            break;
                        }
                        case DELETE_SHORT_DATA_TABLE: {
                            response = fleetDataHelper.removeFleet(cmd);
                            break;
                        }
                        case WRITE_DATA_TABLE_CONTENT: {
                            response = fleetDataHelper.saveFleet(this, cmd, message.getFrame());
                            break;
                        }
                        default: {
                            SegmentListener errorType = cmd.getCommand();
                            response = new CountedMessage(241, errorType).toPacket();
                            break;
                        }
                    }
                } catch (Exception e)  {
                    ErrorLogger.logError(e, MessageBuilder.create("parseFleetDataCmd-Exception:"), "FleetDataHelper");
                    response = null;
                }
                if (response != null) {
                    sendFleetData(0, response, frame);
                }
                break;
            }
            case WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_SEND: {
                // 31 stays the answer if parsing or the scan throws.
                byte[] result = ByteUtils.shortToBytes(31);

                FleetDataHelper dataHelper = FleetDataHelper.getInstance();
                try {
                    FleetEntryParser fleetEntryParser = new FleetEntryParser();
                    FleetEntry entry = (FleetEntry) fleetEntryParser.parseWith(message, connectState);
                    FleetEntry next;
                    //判断是否已经存在
                    Iterator<FleetEntry> iterator = dataHelper.fleets.iterator();
                    boolean isHave = false;
                    while (iterator.hasNext()) {
                        next = iterator.next();
                        boolean hasFleetData = next.table.getTracker().equals(entry.table.getTracker());
                        if (hasFleetData) {
                            result = ByteUtils.shortToBytes(3);
                            isHave = true;
                            break;
                        }
                    }
                    if (!isHave) {
                        dataHelper.fleets.add(entry);
                        result = ByteUtils.shortToBytes(0);
                    }

                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("parseCrystalDataConversionFleetData-Exception:"), "FleetDataHelper");
                }
                sendBytes(result, frame);
                break;
            }
            //参数数据转换车队参数表
            case PARAM_DATA_CONVERSION_FLEET_PARAM_TABLE_SEND: {

                // 0xF0 stays the answer when the parsed entry has no table or anything throws.
                byte[] datas = ByteUtils.shortToBytes(0xF0);

                FleetDataHelper fetcher = FleetDataHelper.getInstance();
                try {
                    FleetEntryParser parser = new FleetEntryParser();
                    FleetEntry entry = parser.parseWith(message, connectState);
                    DataTable fleetParamTable = entry.table;
                    if (fleetParamTable != null) {
                        // The table is cached in FleetCache first. The first table from a source
                        // device creates an empty history map and a FleetCircleManager for that
                        // device. Later tables merge their ranges and are processed against that
                        // device's history. Listeners get an end event in both cases.
                        FleetCache.getInstance().addFleet(fleetParamTable);
                        FleetCircleManager framer = CacheManager.getInstance().getTable(fleetParamTable.getSourceDevId());

                        if (framer == null) {
                            CacheManager.getInstance().caches.put(fleetParamTable.getSourceDevId(), new HashMap<Integer, DataTableDataUnit>());
                            framer = new FleetCircleManager(fleetParamTable);
                            CacheManager.getInstance().tables.put(fleetParamTable.getSourceDevId(), framer);

                        } else {
                            int sourceId = fleetParamTable.getSourceDevId();
                            fleetParamTable.getUnits();
                            HashMap<Integer, DataTableDataUnit> history = CacheManager.getInstance().getHistory(sourceId);
                            // Same id-to-flag derivation as in dispatchCommand: the source id
                            // without its low byte, cut to a short.
                            short straightFlag = (short) (sourceId >> 8);
                            framer.collectRanges(fleetParamTable, straightFlag);
                            framer.processCircleFrame(straightFlag, history, fleetParamTable);
                        }
                        fetcher.notifyListeners(fleetParamTable, app.datatable.DataEventListener::onEventEnd);
                        datas = ByteUtils.shortToBytes(0);
                    }

                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("parseParamTableConversionFleetParamTable-Exception:"), "FleetDataHelper");
                }
                sendBytes(datas, frame);
                break;
            }
            //参数数据转换车队参数表操作
            case PARAM_DATA_CONVERSION_OPERATION: {
                byte[] datas;
                // A null result sends no reply; otherwise the parse is repeated and that second
                // result is what gets sent.
                if (FleetDataHelper.getInstance().parseConversionTable(this, message, connectState) != null) {
                    datas = FleetDataHelper.getInstance().parseConversionTable(this, message, connectState);
                    sendBytes(datas, frame);
                }
                break;

            }
            case CREATE_DATA_BASE: {
                // The entry list is parsed into a CreateDatabaseCommandBody, and the bytes
                // returned by openDataBase are the reply.
                EntryListParser entryListParserModel = new EntryListParser();
                CreateDatabaseCommandBody parseResult = entryListParserModel.parseWith(message, connectState);
                LogUtil.logInfo("BasePort", "CreateDataBaseCommandBody:" + parseResult);
                byte[] result = MainService.getInstance().openDataBase(parseResult);
                sendBytes(result, frame);
                break;
            }
            case SEARCH_DATA_BASE: {
                // The field list is parsed and the bytes returned by queryTableData are sent as
                // the reply.
                StringListParser stringListParserModel = new StringListParser();
                FieldListCommandBody parseResult1 = stringListParserModel.parseWith(message, connectState);
                byte[] data = MainService.getInstance().queryTableData(parseResult1);
                sendBytes(data, frame);
                break;
            }
            default: {
                // Any command type not listed above is answered with 0x1E.
                byte[] cmdId = ByteUtils.shortToBytes(0x1e);
                sendBytes(cmdId, frame);
                break;
            }
        }
    }

    /**
     * Reports burn status twice: to MainService progress (kind 1, progress 0) and as a response
     * map. In that map, key 288 holds the address, the status, the two bytes of position and a
     * trailing 1, and keys 257 and 259 are zeroed. Position -1 gives position bytes 0xFF 0xFF.
     */
    public void sendStatus(byte address, int status, short position) {
        if (MainService.getInstance() != null) {
            MainService.getInstance().pushProgress(1, address, status, position, 0);
        }
        HashMap<Integer, byte[]> map = new HashMap<>();
        map.put(288, new byte[]{address, (byte) status, ByteUtils.shortToBytes(position)[0], ByteUtils.shortToBytes(position)[1], 1});
        map.put(257, new byte[]{00, 00});
        map.put(259, new byte[]{00, 00});
        sendResponse(map);
    }

    /**
     * Progress hook; empty in the base class.
     */
    public void onProgress(int progress) {
    }

    /**
     * Pushes progress with the given enable flag, then writes a map. Key 288 holds the address, 0,
     * 0xFF, 0xFF and the enable flag; key 257 the status; key 259 a 0 and the progress cut to one
     * byte, so values above 255 wrap.
     */
    public void sendUpdateReply(byte firmEnable, short status, byte address, int progress) {
        if (MainService.getInstance() != null) {
            MainService.getInstance().pushProgress(firmEnable, address, 0, -1, progress);
        }
        HashMap<Integer, byte[]> map = new HashMap<>();
        map.put(288, new byte[]{address, (byte) 0, -1, -1, firmEnable});
        map.put(257, ByteUtils.shortToBytes(status));
        map.put(259, new byte[]{00, (byte) progress});
        sendResponse(map);
    }

    public void sendFleetData(int status, Response subpack, Frame frame) {
        // Wraps the fleet response with the given status so that it answers the request frame.
        FleetDataReply reply = new FleetDataReply((short) status, subpack, frame);
        sendReply(reply);
    }

    public void sendError(int status, Frame frame) {
        // Error replies use ConfigResponse, whose status carries the error code (for example 6 for
        // a config write with no device).
        ConfigResponse response = new ConfigResponse(status, frame);
        sendReply(response);
    }

    public void sendReply(BaseResponse reply) {
        // Every reply goes through here: the frame is encoded with the current Unix time in
        // seconds and handed to onReceive.
        onReceive(reply.getFrame().encode((int) (System.currentTimeMillis() / 1000L)));
    }

    /**
     * Called for every baud step during a burn. The base class does nothing, so the rate changes
     * take effect only on ports that override it.
     */
    public void onBaudRateChange(BaudRate baudRate) {
    }

    /**
     * Forwards the map to the CommandPort under short key -1; the map is dropped when no such port
     * is registered. MainService must be running when this is called.
     */
    public void sendResponse(HashMap<Integer, byte[]> map) {
        CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
        if (port == null) {
            return;
        }
        port.pushDataMap(map);
    }

    /**
     * Queues immediately with delay 0 and, unlike enqueueTask, even during a firmware transfer.
     * The PriorityBlockingQueue orders entries by CommandEntry's natural ordering.
     */
    public void enqueue(CommandEntry entry) {
        entry.delay = 0;
        sendQueue.offer(entry);
    }

    /**
     * Builds a fresh BurnSession for the device and starts it with sendConfirm; a call made while
     * a transfer is running returns at once. Session type flags come from the id's flag and
     * MainService's id map. firmParam is then unpacked into the Firmware according to the type,
     * before mode, route and baud settings are chosen.
     */
    public final void startFirmwareUpdate(boolean isMcuUpdate, int burnType, boolean isForceBurn, int deviceId, byte[] firmParam, byte[] image, int imageLength) {
        LogUtil.logInfo("BasePort", "startFirmwareUpdate-burnType:" + burnType);
        LogUtil.logInfo("BasePort", "startFirmwareUpdate-isForceBurn:" + isForceBurn);
        LogUtil.logInfo("BasePort", "startFirmwareUpdate-firmUpdating:" + fireManager.isTransferring());
        if (fireManager.isTransferring()) {
            return;
        }
        BurnSession session = new BurnSession();
        session.setComAddr(deviceId);
        session.setFormat(PacketFormat.fromValue(burnType));
        short straightFlag = (short) (deviceId >> 8);
        // Flags 0x32 and 0x0F with map value 0x5200 turn a type A session into type D. Flag 0x1A
        // with 0x5200 marks a non-A session as type C, and flag 0x82 with 0x5100 marks it type B.
        if (straightFlag == (short) 0x32 || straightFlag == (short) 0x0F) {
            Integer cmdId = (Integer) MainService.getInstance().getDeviceIdMap().get(deviceId);
            if (cmdId != null && cmdId == 0x5200) {
                if (session.isTypeA()) {
                    session.setTypeD(true);
                }
            }
        } else if (straightFlag == (short) 0x1A) {
            Integer cmdId = (Integer) MainService.getInstance().getDeviceIdMap().get(deviceId);
            if (cmdId != null) {
                if (cmdId == 0x5200) {
                    if (!session.isTypeA()) {
                        session.setTypeC(true);
                    }
                }
            }
        }else if (straightFlag == (short) 0x0082) {
            Integer cmdId = (Integer) MainService.getInstance().getDeviceIdMap().get(deviceId);
            if (cmdId != null) {
                if (cmdId == 0x5100) {
                    session.setTypeB(true);
                }
            }
        }
        // Pushes an all-zero status so that earlier progress is cleared before the new burn
        // starts.
        sendStatus((byte) 0, 0, (short) 0);
        Firmware firmware = new Firmware();
        firmware.setImage(image);
        firmware.setSize(imageLength);
        session.startBurn(firmware);
        LogUtil.logInfo("BasePort", "startFirmwareUpdate-comAddr:" + session.getComAddr());
        //设置固件参数
        if (session.isTypeA()) {
            // When byte 10 is 0, byte 66 gives the burn type, byte 11 the chip model and bytes
            // 24–53 the 30-byte version name. The whole firmParam is the header in every case.
            if (firmParam[10] == 0x00) {
                byte fileBurnType = firmParam[66];
                byte[] name = new byte[30];
                for (int i = 0; i < name.length; i++) {
                    name[i] = firmParam[24 + i];
                    byte b = firmParam[24 + i];
                }
                firmware.setBurnType(fileBurnType);
                firmware.setChipModel(ChipModel.fromValue(firmParam[11]));
                firmware.setVersion(name);
            }
            firmware.setHeader(firmParam);
        } else if (session.isTypeB()){
            // Type B drops the first 30 bytes. Bytes 19–20 of the rest are printed as two
            // two-digit decimals, so bytes 3 and 7 give "0307", and must equal the serial read at
            // (20992, 191). On a mismatch, status 0x12 is pushed and the method returns before the
            // session is installed.
            byte[] firmData = Arrays.copyOfRange(firmParam, 30, firmParam.length);
            byte[] deviceVersionData = new byte[2];
            System.arraycopy(firmData,19,deviceVersionData,0,2);
            String deviceVersion = String.format("%02d", deviceVersionData[0]) + String.format("%02d", deviceVersionData[1]);
            String bmsSerial = new String(ReadOnlyStateHandler.getInstance(context).getData(20992, 191));
            LogUtil.logInfo("BasePort","verName:"+deviceVersion+" bmsSerial:"+bmsSerial);
            //序列号比对
            if (!deviceVersion.equals(bmsSerial))
            {
                LogUtil.logError("BasePort","固件序列号比对失败");
                sendStatus((byte) 0, 0x12, (short) 0);
                return;
            }
            //写入位置和长度
            short writeUserParamFlash = ByteUtils.bytesToShort(Arrays.copyOfRange(firmData, 22, 24));
            // Bytes 22–27 of the trimmed data are three shorts, and everything from byte 128 on is
            // the parameter image stored as the BMS config.
            short writeFacParamFlash = ByteUtils.bytesToShort(Arrays.copyOfRange(firmData, 24, 26));
            short writeChargeParamFlash = ByteUtils.bytesToShort(Arrays.copyOfRange(firmData, 26, 28));
            byte[] updateFirmwareParamBytes = Arrays.copyOfRange(firmData, 128, firmData.length);
            LogUtil.logInfo("BasePort","writeUserParamLen:"+writeUserParamFlash+" writeFacParamLen:"+writeFacParamFlash+" writeChargeParamLen:"+writeChargeParamFlash);
            firmware.setBmsConfig(new FirmwareBuffer(updateFirmwareParamBytes, writeUserParamFlash, writeFacParamFlash, writeChargeParamFlash));
        }else{
            // Other types clear pendingData and needReboot. When firmParam has 30 bytes or fewer
            // nothing is copied, and the firmware keeps only its image and size.
            pendingData.clear();
            needReboot = false;
            if (firmParam.length > 30){
                if (session.isTypeC()){
                    // Type C takes bytes 4–15 as the file name and everything after byte 29 as the
                    // header.
                    byte[] deviceName = new byte[12];
                    System.arraycopy(firmParam, 4, deviceName, 0, deviceName.length);
                    firmware.setFileName(deviceName);
                    firmware.setHeader(Arrays.copyOfRange(firmParam, 30, firmParam.length));
                }else {
                    // Layout for the remaining types: byte 0 is the chip model, 1–3 the boot
                    // address version, 4–6 the ROM address version, 7–8 the program id, 9–20 the
                    // name, 21 the burn type, and 22–25 and 26–29 the SPI and extra address
                    // versions. The ROM version set here is what onProgress compares in its reboot
                    // check.
                    byte fileBurnType = firmParam[21];
                    byte chipModel = firmParam[0];
                    byte[] name = new byte[12];
                    byte[] programAddr = new byte[3];
                    byte[] monitorAddr = new byte[3];
                    byte[] idxSerial = new byte[2];
                    byte[] program_addr1 = new byte[4];
                    byte[] program_addr2 = new byte[4];
                    System.arraycopy(firmParam, 1, programAddr, 0, programAddr.length);
                    System.arraycopy(firmParam, 4, monitorAddr, 0, monitorAddr.length);
                    System.arraycopy(firmParam, 7, idxSerial, 0, idxSerial.length);
                    System.arraycopy(firmParam, 9, name, 0, name.length);
                    System.arraycopy(firmParam, 22, program_addr1, 0, program_addr1.length);
                    System.arraycopy(firmParam, 26, program_addr2, 0, program_addr2.length);
                    firmware.setBurnType(fileBurnType);
                    firmware.setProgramId(idxSerial);
                    firmware.setBootAddressVersion(programAddr);
                    firmware.setRomAddressVersion(monitorAddr);
                    firmware.setChipModel(ChipModel.fromValue(chipModel));
                    firmware.setSpiAddressVersion(program_addr1);
                    firmware.setExtraAddressVersion(program_addr2);
                    firmware.setFileName(name);
                    // MCU updates add two data-version bytes at 30–31, so the header starts at
                    // byte 32 and the session is flagged with the extended header that onProgress
                    // checks.
                    if (isMcuUpdate) {
                        session.setExtendedHeader(true);
                        byte[] byteC = new byte[2];
                        System.arraycopy(firmParam, 30, byteC, 0, byteC.length);
                        firmware.setDataVersion(byteC);
                        firmware.setHeader(Arrays.copyOfRange(firmParam, 32, firmParam.length));
                    } else {
                        firmware.setHeader(Arrays.copyOfRange(firmParam, 30, firmParam.length));
                    }
                }
            }
        }
        // Force wins. Otherwise burn type 1 selects Advanced and any other value selects Normal.
        UpgradeMode mode = isForceBurn ? UpgradeMode.Force : (firmware.getBurnType() == 1 ? UpgradeMode.Advanced : UpgradeMode.Normal);
        session.setMode(mode);
        // On a Base485Port the route is taken from DeviceTables for the flag when an entry exists.
        // Fallback is enabled except for flag 0x51. The target baud is 115200, and the current
        // baudRate is kept as the rate to return to.
        if (this instanceof Base485Port) {
            if (DeviceTables.shortToByteMap.get(straightFlag) != null) {
                session.setRoute(DeviceTables.shortToByteMap.get(straightFlag).byteValue());
            }
            LogUtil.logInfo("BasePort", "startFirmwareUpdate:485申请修改目标传输波特率");
            session.setFallback(true);
            if (0x51 == straightFlag) {
                session.setFallback(false);
            }
            session.setTargetBaud(BaudRate.R_115200);
            session.setFallbackBaud(baudRate);
        }
        // These are exact class checks, so subclasses of SocketCanPort or CanPort do not match.
        if (getClass().equals(SocketCanPort.class)) {
            session.setCanUpgrade(true);
        }
        // The session is installed only here, after every early return, so a rejected type B
        // update leaves the previous session in place.
        fireManager.session = session;
        if (getClass().equals(CanPort.class)) {
            // The route comes from short key 71 (default -10) for sessions that are neither type B
            // nor type C, and from the device's flag for those two. File transfer is switched on,
            // with a timeout and a retry limit of 6.
            session.setRoute((!session.isTypeC() && !session.isTypeB()
                    ? DeviceTables.shortToByteMap.getOrDefault((short) 71, (byte) -10)
                    : DeviceTables.shortToByteMap.get(straightFlag)).byteValue());
            //通过mcu传输固件
            LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-经过MCU更新");
            fireManager.session.setFileTransfer(true);
            fireManager.state.setTimeout(6);
            fireManager.state.setMaxRetries(6);
        }
        fireManager.sendConfirm();
    }

    /**
     * Advances the burn on each device reply. Types other than B, C and D parse the frame with the
     * CAN flag. A nonzero frame code is ignored, and each reply kind first cancels its own pending
     * timeout message on fireManager.handler. Cases that break fall through to sendFirmwareData at
     * the end; the others return after choosing the next step.
     */
    public void analyseFirmwareReply(byte[] data) {
        app.frame.Frame frame;
        if (!fireManager.session.isTypeD()&& !fireManager.session.isTypeC() && !fireManager.session.isTypeB()){
            frame = new app.frame.Frame(fireManager.session.isCanUpgrade(), data);
        }else {
            frame = new app.frame.Frame(data);
        }
        //这里是拆包后的数据
        if (frame.getCode() != 0) {
            return;
        }
        Reply reply = new Reply();
        reply.parse(frame);
        // The reply value cut to a short is the error code for most cases, where 0 means success.
        // START_BURN replaces it with the StatusFrame's tertiary field.
        short value = (short) reply.getValue();
        switch (frame.getInfo()) {
            case CHANGE_BAUD_RATE: {
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-修改波特率回复");
                if (fireManager.handler.hasMessages(16776968)) {
                    fireManager.handler.removeMessages(16776968);
                }
                // An error while the target is 115200 retries once at 38400; any other error
                // clears fallback and carries on. Success records DownBaudRate if the step was
                // Fire, or UpBaudRate otherwise. A change made during Fire then ends the burn,
                // type A resumes the transfer, and other types go on to send data.
                boolean isFire = BurnStep.Fire == fireManager.state.getStep();
                if (value != 0) {
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-修改波特率，错误码:" + value);
                    if (fireManager.session.getTargetBaud() == BaudRate.R_115200) {
                        fireManager.session.setTargetBaud(BaudRate.R_38400);
                        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-修改波特率38400重试一次");
                        fireManager.changeBaudRate(fireManager.session.getTargetBaud().getValue());
                        return;
                    }
                    fireManager.session.setFallback(false);
                } else {
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-是否在烧录中:" + isFire);
                    fireManager.state.setStep(isFire ? BurnStep.DownBaudRate : BurnStep.UpBaudRate);
                    fireManager.onProgress(fireManager.state.getTaskId(), 0, (short) 0, fireManager.state.getStep());
                }
                fireManager.state.setRetryCount(0);
                if (isFire) {
                    fireManager.sendEndBurn();
                    return;
                } else if (fireManager.session.isTypeA()) {
                    fireManager.resumeTransfer();
                    return;
                }
                break;
            }
            case ACTIVATE_BUS: {
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-激活总线回复");
                if (fireManager.handler.hasMessages(16776963)) {
                    fireManager.handler.removeMessages(16776963);
                }
                // An error fails step 1 with the code. Success continues with auth for type A, an
                // address request for file-transfer sessions, or a device tree request for all
                // others.
                if (value != 0) {
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-激活总线异常，错误码:" + value);
                    fireManager.failStep(fireManager.state.getTaskId(), 1, value);
                    return;
                }
                fireManager.state.setRetryCount(0);
                if (fireManager.session.isTypeA()) {
                    fireManager.sendAuth();
                    return;
                } else if (fireManager.session.isFileTransfer()) {
                    fireManager.requestAddress();
                    return;
                } else {
                    fireManager.requestDeviceTree();
                    return;
                }
            }
            case AUTH: {
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-认证回复");
                if (fireManager.handler.hasMessages(16776964)) {
                    fireManager.handler.removeMessages(16776964);
                }
                // An error fails step 2. Type D starts the update directly, skipping the device
                // tree; other types request it.
                if (value != 0) {
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-认证异常，错误码:" + value);
                    fireManager.failStep(fireManager.state.getTaskId(), 2, value);
                    return;
                }
                if (fireManager.session.isTypeD()) {
                    fireManager.startUpdate();
                } else {
                    fireManager.state.setRetryCount(0);
                    fireManager.requestDeviceTree();
                }
                return;
            }
            case CONTACT_ADDRESS: {
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-获取通信地址应答");
                if (fireManager.handler.hasMessages(16776965)) {
                    fireManager.handler.removeMessages(16776965);
                }
                // CAN upgrades add the returned address to the route list, make it current, answer
                // with a ContactAddressCommand and arm a new timeout if none is pending; timeout 5
                // gives 500 ms with 2 retries. Other sessions set the route and post a DbRunnable
                // after 5 s.
                if (fireManager.session.isCanUpgrade()) {
                    BurnSession session = fireManager.session;
                    session.addRoute(reply.getValue());
                    fireManager.session.setRoute(reply.getValue());
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-应答通讯地址回复");
                    fireManager.sendPacket(new ContactAddressCommand(fireManager.session.getComAddr()));
                    if (!fireManager.handler.hasMessages(16776965)) {
                        fireManager.state.setRetryCount(0);
                        fireManager.state.setTimeout(5);
                        fireManager.state.setMaxRetries(2);
                        fireManager.handler.sendEmptyMessageDelayed(16776965, fireManager.state.getTimeout() * 100L);
                    }
                } else {
                    fireManager.session.setRoute(reply.getValue());
                    fireManager.handler.postDelayed(new DbRunnable(fireManager), 5000L);
                }
                return;
            }
            case DEVICE_TREE: {
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-获取设备树成功");
                if (fireManager.handler.hasMessages(16776966)) {
                    fireManager.handler.removeMessages(16776966);
                }
                List<DeviceNode> deviceNodes;
                // CAN upgrades gather the tree over several routes. Each reply's nodes are added
                // to fireManager.devices, and while routes remain the first is removed, made
                // current and queried. The combined list is used only once no routes remain.
                if (fireManager.session.isCanUpgrade()) {
                    SegmentParser result = new SegmentParser();
                    result.parse(frame);
                    deviceNodes = result.getEntries();
                    LogUtil.logInfo("FireManager", MessageBuilder.create("analyseFirmwareUpdate-原始设备树:").append(deviceNodes.size()).toString());
                    fireManager.devices.addAll(deviceNodes);
                    if (!fireManager.session.getRoutes().isEmpty()) {
                        fireManager.session.setRoute(fireManager.session.removeRoute(0));
                        fireManager.state.setRetryCount(0);
                        fireManager.requestDeviceTree();
                        return;
                    }
                    deviceNodes = fireManager.devices;
                } else {
                    SegmentParser result = new SegmentParser();
                    result.parse(frame);
                    deviceNodes = result.getEntries();
                    LogUtil.logInfo("FireManager", MessageBuilder.create("analyseFirmwareUpdate-原始设备树:").append(deviceNodes.size()).toString());
                }
                // A false result fails step 11 with position -1; otherwise the update starts on
                // the built tree.
                boolean success = fireManager.buildDeviceTree(deviceNodes);
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-是否继续烧录:" + success);
                if (!success) {
                    fireManager.failStep(fireManager.state.getTaskId(), 11, (short) -1);
                    return;
                }
                fireManager.state.setRetryCount(0);
                fireManager.startUpdate();
                return;
            }
            case START_BURN:
            case FILE_TRANSFER: {
                LogUtil.logInfo("FireManager", MessageBuilder.create("analyseFirmwareUpdate-烧录开始回复:").append(frame.getInfo()).toString());
                if (fireManager.handler.hasMessages(16776967)) {
                    fireManager.handler.removeMessages(16776967);
                }
                // Non-A sessions read a StatusFrame: the secondary field is the packet size, the
                // primary field the start offset and the tertiary field the result code. Block
                // count is the header length divided by the packet size, rounded up; a 1000-byte
                // header with 256-byte packets gives 4 blocks.
                if (!fireManager.session.isTypeA()) {
                    int blockSize;
                    StatusFrame response = new StatusFrame();
                    response.parse(frame);
                    value = (short) response.getTertiary();
                    LogUtil.logInfo("FireManager", MessageBuilder.create("analyseFirmwareUpdate-PACX:数据单包MTU:").append(response.getSecondary()).toString());
                    blockSize = response.getPrimary();
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-PACX:数据当前存储地址:" + ByteUtils.bytesToHex(ByteUtils.intToBytes(blockSize)));
                    // A packet size of zero fails step 10 before it can be used as a divisor.
                    if (!response.isSecondaryNonZero()) {
                        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-烧录开始异常，单包字节为0:" + value);
                        fireManager.failStep(fireManager.state.getTaskId(), 10, value);
                        return;
                    } else {
                        fireManager.state.setPacketSize(response.getSecondary());
                        fireManager.state.setBlockCount((int) Math.ceil((double) fireManager.session.getFirmware().getHeader().length / response.getSecondary()));
                        fireManager.state.setOffset(blockSize);
                    }
                }
                if (value != 0) {
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-烧录开始异常，错误码:" + value);
                    fireManager.failStep(fireManager.state.getTaskId(), 10, value);
                    return;
                }
                // Fallback sessions switch to the target baud first; the CHANGE_BAUD_RATE reply
                // then continues the transfer.
                if (fireManager.session.isFallback()) {
                    fireManager.changeBaudRate(fireManager.session.getTargetBaud().getValue());
                    return;
                }
                fireManager.state.setRetryCount(0);
                // Type D uses the image size as the block count and starts at index 0, then falls
                // through to sendFirmwareData. Other type A sessions resume their transfer
                // instead.
                if (fireManager.session.isTypeA()) {
                    if (fireManager.session.isTypeD()) {
                        fireManager.state.setBlockCount(fireManager.session.getFirmware().getSize());
                        fireManager.state.setCurrentIndex(0);
                        fireManager.state.setRetryCount(0);
                        break;
                    } else {
                        fireManager.resumeTransfer();
                        return;
                    }
                }
                break;
            }
            case SEND_DATA: {
                if (fireManager.handler.hasMessages(16776970)) {
                    fireManager.handler.removeMessages(16776970);
                }
                // Type C replies are text. Erase success sends the encrypted key. "OK!" sends the
                // whole header in 200-byte chunks, sleeping 450 ms between chunks on the calling
                // thread, reporting progress after each and arming a 20 s timeout after the last;
                // a 450-byte header goes out as 200, 200 and 50 bytes. "Program Success" completes
                // step 16, "Flash Error" fails step 14, and any other text is ignored.
                if (fireManager.session.isTypeC()) {
                    byte[] respBytes = frame.getPayload();
                    String respStr = new String(respBytes);
                    LogUtil.logInfo("FireManager", "parseCKResData:" + respStr);
                    if (respStr.contains("\r\nErase Flash Success")) {
                        if (fireManager.handler.hasMessages(16776972)) {
                            fireManager.handler.removeMessages(16776972);
                        }
                        fireManager.state.setRetryCount(0);
                        fireManager.sendEncryptedKey();
                        return;
                    } else if ("OK!".equals(respStr)) {
                        if (fireManager.handler.hasMessages(16776973)) {
                            fireManager.handler.removeMessages(16776973);
                        }
                        // 有效数据长度
                        final int MAX_DATA_PAYLOAD = 200;
                        try {
                            byte[] data4byte = fireManager.session.getFirmware().getHeader();
                            int blockCount = (int) Math.ceil(data4byte.length / (float) MAX_DATA_PAYLOAD);
                            fireManager.state.setBlockCount(blockCount);
                            for (int i = 0; i < blockCount; i++) {
                                fireManager.state.setCurrentIndex(i + 1);
                                if (i == blockCount - 1) {
                                    byte[] chunk = Arrays.copyOfRange(data4byte, i * MAX_DATA_PAYLOAD, data4byte.length);
                                    fireManager.sendPacket(new SendDataCommand(fireManager.session.getComAddr(), chunk));
                                    fireManager.sendFireCommand((byte) 1, (short) 2, fireManager.state.getTaskId(), fireManager.state.getProgress());
                                    fireManager.handler.sendEmptyMessageDelayed(16776974, 20000L);
                                } else {
                                    byte[] chunk = Arrays.copyOfRange(data4byte, i * MAX_DATA_PAYLOAD, i * MAX_DATA_PAYLOAD + MAX_DATA_PAYLOAD);
                                    fireManager.sendPacket(new SendDataCommand(fireManager.session.getComAddr(), chunk));
                                    fireManager.sendFireCommand((byte) 1, (short) 2, fireManager.state.getTaskId(), fireManager.state.getProgress());
                                    Thread.sleep(450L);
                                }
                            }
                            return;
                        } catch (InterruptedException e) {
                            // An interrupt during the chunk pauses is rethrown unchecked, which
                            // stops sending the remaining chunks.
                            throw new RuntimeException(e);
                        }
                    } else if (respStr.contains("Program Success")) {
                        if (fireManager.handler.hasMessages(16776974)) {
                            fireManager.handler.removeMessages(16776974);
                        }
                        fireManager.sendBurnInfo();
                        fireManager.completeStep(fireManager.state.getTaskId(), 16, (short) -1);
                        return;
                    } else if (respStr.contains("Flash Error")) {
                        if (fireManager.handler.hasMessages(16776974)) {
                            fireManager.handler.removeMessages(16776974);
                        }
                        fireManager.sendBurnInfo();
                        fireManager.failStep(fireManager.state.getTaskId(), 14, (short) -1);
                        return;
                    } else {
                        return;
                    }
                } else if (!fireManager.session.isTypeB()) {
                    // The ConfigFrame's last field is the result. An error counts a retry and
                    // fails step 14 once retries are exceeded. Success advances the position:
                    // non-A sessions add the acknowledged byte count (the third field) to the
                    // offset and divide by the packet size, rounding up, while type A takes the
                    // index from the first field. Example: offset 512 plus 256 with 256-byte
                    // packets gives index 3.
                    ConfigFrame response = new ConfigFrame();
                    response.parse(frame);
                    short result2 = (short) response.getLast();
                    if (result2 != 0) {
                        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-固件数据发送异常，错误码:" + result2);
                        fireManager.state.addRetry();
                        if (fireManager.state.isRetryExceeded()) {
                            fireManager.failStep(fireManager.state.getTaskId(), 14, result2);
                            return;
                        }
                    } else {
                        LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-固件数据发送回复");
                        if (!fireManager.session.isTypeA()) {
                            fireManager.state.setOffset(fireManager.state.getOffset() + response.getThird());
                            fireManager.state.setCurrentIndex((int) Math.ceil((double) fireManager.state.getOffset() / fireManager.state.getPacketSize()));
                        } else {
                            fireManager.state.setCurrentIndex(response.getFirst());
                        }
                        fireManager.state.setRetryCount(0);
                        fireManager.sendFireCommand((byte) 1, (short) 2, fireManager.state.getTaskId(), fireManager.state.getProgress());
                    }
                    // When isActive reports true the data phase ends: fallback sessions return to
                    // the fallback baud first, others end the burn directly. Otherwise the next
                    // data goes out below.
                    if (fireManager.state.isActive()) {
                        if (fireManager.session.isFallback()) {
                            fireManager.changeBaudRate(fireManager.session.getFallbackBaud().getValue());
                            return;
                        } else {
                            fireManager.sendEndBurn();
                            return;
                        }
                    }
                    break;
                } else {
                    byte[] respBytes = frame.getPayload();
                    //校验
                    if (fireManager.handler.hasMessages(16776975)) {
                        fireManager.handler.removeMessages(16776975);
                    }
                    // Type B replies are checked against the session address. A pass resets
                    // retries and sends the next block. A failure also sends the next block until
                    // retries are exceeded; then burn info is sent and step 14 fails.
                    if (ResponseChecker.check(respBytes, fireManager.session.getComAddr())) {
                        fireManager.state.setRetryCount(0);
                        fireManager.sendNextBlock();
                        return;
                    }
                    fireManager.state.addRetry();
                    if (!fireManager.state.isRetryExceeded()) {
                        int count = LogUtil.logCount;
                        fireManager.sendNextBlock();
                        return;
                    }
                    fireManager.sendBurnInfo();
                    fireManager.failStep(fireManager.state.getTaskId(), 14, (short) -1);
                    return;
                }
            }
            case COMPLETE_BURN:
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-烧录完成应答");
                if (fireManager.handler.hasMessages(16776971)) {
                    fireManager.handler.removeMessages(16776971);
                }
                // An error fails step 15. Without a further device, step 16 completes and the bus
                // is reactivated unless the session is type D. With one, the step returns to Start
                // and the update begins on that device.
                if (value != 0) {
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-固件烧录异常-错误码:" + value);
                    fireManager.failStep(fireManager.state.getTaskId(), 15, value);
                    return;
                }
                if (!fireManager.checkNextDevice()) {
                    fireManager.completeStep(fireManager.state.getTaskId(), 16, (short) -1);
                    if (!fireManager.session.isTypeD()) {
                        fireManager.activateBus(true);
                    }
                    return;
                } else {
                    LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-继续烧录下个设备");
                    fireManager.state.setStep(BurnStep.Start);
                    fireManager.state.setRetryCount(0);
                    fireManager.startUpdate();
                    return;
                }
            case BREAKPOINT_RESUME:
                LogUtil.logInfo("FireManager", "analyseFirmwareUpdate-断点续传应答");
                if (fireManager.handler.hasMessages(16776969)) {
                    fireManager.handler.removeMessages(16776969);
                }
                // Block count becomes the image size and the index comes from the ValueFrame's
                // second value, so sendFirmwareData resumes from the point the device reports.
                ValueFrame responseUhai = new ValueFrame();
                responseUhai.parse(frame);
                fireManager.state.setBlockCount(fireManager.session.getFirmware().getSize());
                fireManager.state.setCurrentIndex(responseUhai.getValue2());
                fireManager.state.setRetryCount(0);
                break;
            // Replies of any other kind are ignored.
            default:
                return;
        }
        // Reached only by the cases that break, to send the next piece of firmware data.
        fireManager.sendFirmwareData();
    }

    public void sendBytes(byte[] data, Frame frame) {
        // Sends raw payload bytes as the body of a reply to the request frame.
        AnyResponse dataPack = new AnyResponse(data, frame);
        sendReply(dataPack);
    }

    /**
     * Refuses with false while a firmware transfer is running, so no command enters the queue
     * during a burn. Otherwise the entry is queued with the given delay.
     */
    public boolean enqueueTask(int delay, CommandEntry entry) {
        if (fireManager.isTransferring()) {
            return false;
        }
        entry.delay = delay;
        sendQueue.offer(entry);
        return true;
    }

    /**
     * Returns null for a null or empty string. An odd-length string gets a 0 inserted before its
     * last digit, so "ABC" becomes "AB0C" and gives 0xAB, 0x0C. A non-hex character makes
     * Integer.parseInt throw.
     */
    public byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.length() == 0) return null;

        // 非偶数前加零
        if (hexString.length() % 2 == 1) {
            hexString = hexString.substring(0, hexString.length() - 1)
                    + "0" + hexString.substring(hexString.length() - 1);
        }

        String[] temp = new String[hexString.length() / 2];
        byte[] b = new byte[hexString.length() / 2];
        for (int i = 0; i < b.length; i++) {
            temp[i] = hexString.substring(i * 2, (i + 1) * 2);
            b[i] = (byte) Integer.parseInt(temp[i], 16);
        }
        return b;
    }

    /**
     * Only status 0 changes state: it sets LOGIN and then calls onSessionChanged. Any other status
     * is sent without touching the session.
     */
    public void sendLoginResult(final int status, Frame frame) {
        sendReply(new ControlResponse(status, frame));
        if (status == 0){
            connectState.state = MessageType.LOGIN;
            onSessionChanged(connectState);
        }
    }

    public SerialPort serialPort;
    /**
     * Used to post the delayed steps in onProgress, so a subclass must set it before any burn
     * progress is reported.
     */
    public Handler handler;
    /**
     * The port's current rate. onProgress flips it on extended-header retries, and
     * startFirmwareUpdate saves it as the fallback baud for 485 ports.
     */
    public BaudRate baudRate;
    public boolean needReboot = false;
    public boolean running = false;
    /**
     * Count of one, released by releaseLatch.
     */
    public CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Passed to the MCU configuration module after a burn that uses the extended header.
     */
    public int[] targetIds = null;
    /**
     * Cleared at the start of every firmware update that is neither type A nor type B.
     */
    public ConcurrentLinkedQueue<byte[]> pendingData = new ConcurrentLinkedQueue<>();
    public PriorityBlockingQueue<CommandEntry> sendQueue = new PriorityBlockingQueue<>();
    public int sequence = 0;
    /**
     * Holds the session state, key and source id, which the parsers read and the login check
     * tests.
     */
    public MessageContext connectState = new MessageContext();
    public Context context;
    public FrameParser frameParser;
    public FireManager fireManager;

    public void onTaskDone(final int cmdId, final CommandEntry entry) {}

    public boolean isLoggedIn() {
        return connectState.state == MessageType.LOGIN;
    }

    public void onSessionChanged(MessageContext state) {}

    /**
     * Drops back to PORT_CONNECT, so the login must be repeated, and replaces the parser, which
     * discards any partial bytes it held.
     */
    public void resetSession(MessageContext state) {
        connectState.state = MessageType.PORT_CONNECT;
        frameParser = new FrameParser();
    }

    /**
     * Overwrites the last two bytes with the checksum of everything before them, so the caller
     * must leave two spare bytes at the end. Byte order follows ByteUtils.shortToBytes.
     */
    public void appendCrc(byte[] frame) {
        byte[] result = ByteUtils.shortToBytes(Checksum.compute(frame, frame.length - 2));
        frame[frame.length - 2] = result[0];
        frame[frame.length - 1] = result[1];
    }

    /**
     * Reads the last two bytes high byte first; 0x12 0x34 gives 0x1234.
     */
    public short readCrc(final byte[] frame) {
        return (short) (((frame[frame.length - 2] & 255) << 8) + (frame[frame.length - 1] & 255));
    }

    /**
     * Feeds the parser's leftover bytes back through handleBytes, so a buffer holding several
     * messages is handled one message per pass. The recursion stops once parsing leaves nothing
     * over.
     */
    public void flushReceived() {
        final byte[] d = frameParser.leftover;
        if (d.length > 0) {
            handleBytes(d);
        }
    }

    /**
     * A null buffer is ignored. Each message is dispatched before the leftover bytes are
     * processed, so replies go out in the order the messages arrived.
     */
    public void handleBytes(final byte[] data) {
        if (data == null) {
            return;
        }
        final Message2 message = frameParser.parse(data);
        dispatchCommand(message);
        flushReceived();
    }
}
