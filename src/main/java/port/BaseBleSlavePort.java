/*
 * Manages a serial link whose baud rate is found by probing. init's handler starts the probing on
 * message 0xFFFF00 and passes every other message to dispatchMessage. Each valid incoming message
 * clears heartCount and may sync the terminal port's time from the frame. startHeartbeat reports
 * the link, reads the timeout from the terminal port and runs a CompletionWatcher every second on
 * one thread. stopHeartbeat and open shut that executor down. Outgoing raw data goes to
 * workThread's writeHandler.
 */
package port;

import device.codes.BaudRate;
import device.base.BasePort;
import app.device.CommandPort;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.protocol2.Frame;
import message.Message2;
import app.message.MessageContext;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import app.util.ByteUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mibebex.mid.service.MainService;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseBleSlavePort extends BasePort {
    public interface OpenCallback {
        void onSuccess();
        void onFailed();
    }
    public SerialIoManager workThread;
    public BaudRate[] baudRates;

    /**
     * heartTimeoutCnt starts at 30 and is replaced by the terminal port's value when
     * startHeartbeat first builds the executor. heartCount is set to 0 by each valid message and
     * by start and open.
     */
    public ScheduledExecutorService heartExecutor = null;
    public int heartTimeoutCnt = 30;
    public AtomicInteger heartCount = new AtomicInteger(0);

    public BaseBleSlavePort(Context context) {
        super(context);
    }

    @Override
    public void dispatchCommand(Message2 message) {
        // The base class handles every message first; invalid ones stop here and leave heartCount
        // unchanged.
        super.dispatchCommand(message);
        if(!message.isValid()) return;
        heartCount.set(0);
        Frame frame = message.getFrame();

        MainService service = MainService.getInstance();
        // The terminal port is looked up under short key 0xFFFF; time is synced only when bit 1 of
        // stateData[1] is set, e.g. 0x02 or 0x03 sync and 0x01 does not.
        CommandPort term = (CommandPort) service.getShortPortMap().get((short) 0xFFFF);
        byte[] stateData = term.getData(0xFFFF00, 0x19);
        if (((stateData[1] >> 1) & 0x01) == 1) {
            byte[] time = ByteUtils.intToBytes(frame.getTimestamp());
            term.syncTime(0xFFFF00, time);
        }
    }

    public interface BaudProbeListener {
        void onSucceeded(int baudIndex);
        void onFailed();
    }

    public abstract void probeBaud(BaudRate rate, BaudProbeListener listener);
    public abstract void openWithBaud(BaudRate rate, BaseBleSlavePort.OpenCallback callback);
    public abstract void handleRequest(String name, BasePort futures, Frame frame);


    public abstract String getSlaveName();


    @Override
    public void onReceive(byte[] raw) {
        // Data is forwarded only when the worker has a port or output stream and a write handler;
        // otherwise it is dropped without notice. The message carries the bytes in obj.
        boolean hasInput = workThread.serialPort != null || workThread.output != null;
        boolean hasHandler = workThread.writeHandler != null;
        if (hasInput && hasHandler) {
            Message message = Message.obtain();
            message.obj = raw;
            workThread.writeHandler.sendMessage(message);
        }
    }
    public void sendName(String name) {
        // The name fills a fixed 30-byte field: longer names are cut, shorter ones are
        // zero-padded, e.g. a 12-byte name leaves 18 zero bytes.
        final int COMMAND_TYPE_NODE_NAME = 0x1D;
        final int MAX_NAME_LENGTH = 30;

        byte[] nameBytes = new byte[MAX_NAME_LENGTH];
        byte[] srcBytes = name.getBytes();
        int validLen = Math.min(srcBytes.length, MAX_NAME_LENGTH);
        System.arraycopy(srcBytes, 0, nameBytes, 0, validLen);

        HashMap<Integer, byte[]> map = new HashMap<>();
        map.put(COMMAND_TYPE_NODE_NAME, nameBytes);
        sendResponse(map);
    }
    public void startHeartbeat() {
        // Link status goes out under key 275 (0x0113) with value 1. stopHeartbeat sends 0 and
        // onSessionChanged sends 2 under the same key.
        LogUtil.logInfo("BaseBleSlavePort", "蓝牙设备连接成功");
        if (MainService.getInstance() != null) {
            MainService.getInstance().notifyEvent(1);
            HashMap<Integer, byte[]> map = new HashMap<>();
            byte[] linkStatus = new byte[1];
            linkStatus[0] = (byte) 0x01;
            map.put(275, linkStatus);
            sendResponse(map);
        }
        heartCount.set(0);
        // The executor is built only once, so repeated calls just clear heartCount. The watcher
        // first runs after 1 s, then 1 s after each run ends.
        if(heartExecutor == null){
            CommandPort termPortCore = MainService.getInstance() == null ? null
                    : (CommandPort) MainService.getInstance().getShortPortMap().get((short)0xFFFF);
            if(termPortCore != null) heartTimeoutCnt = termPortCore.getHeartTimeout();
            LogUtil.logInfo("BaseBleSlavePort", "startHeartTask-heartTimeOutCnt:"+heartTimeoutCnt);
            heartExecutor = new ScheduledThreadPoolExecutor(1,
                    new NamedThreadFactory("BleSlaveHeart"));
            heartExecutor.scheduleWithFixedDelay(new CompletionWatcher(this),
                    1000, 1000, TimeUnit.MILLISECONDS);
        }

    }
    public void stopHeartbeat() {
        // The session is reset before shutdown. Setting the field to null lets the next
        // startHeartbeat build a fresh executor.
        if (MainService.getInstance() != null) {
            MainService.getInstance().notifyEvent(0);
            HashMap<Integer, byte[]> map = new HashMap<>();
            byte[] linkStatus = new byte[1];
            linkStatus[0] = (byte) 0x00;
            map.put(275, linkStatus);
            sendResponse(map);
        }
        resetSession(connectState);
        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }
    }
    public abstract void dispatchMessage(Message msg);
    public abstract void onPortReady();
    public abstract void onPortFailed();
    @Override
    public void init() {
        // Probing starts at baudRates[0]; on failure serialPort and workThread are cleared and
        // baudRates[1] is tried. Success there opens with baudRates[0], whose reopen callback
        // probes baudRates[0] again. baudRates needs at least two entries.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what != 0xFFFF00) {
                        BaseBleSlavePort.this.dispatchMessage(msg);
                    } else {
                        getSlaveName();
                        probeBaud(baudRates[0], new BaudProbeListener() {
                            @Override
                            public void onSucceeded(int baudIndex) {
                                onPortFailed();
                            }

                            @Override
                            public void onFailed() {
                                serialPort = null;
                                workThread = null;
                                probeBaud(baudRates[1], new BaudProbeListener() {
                                    @Override
                                    public void onSucceeded(int baudIndex) {
                                        openWithBaud(baudRates[0], new OpenCallbackImpl(BaseBleSlavePort.this){
                                            public void reopen() {
                                                serialPort = null;
                                                workThread = null;
                                                probeBaud(baudRates[0], new BaudProbeListener() {
                                                    @Override
                                                    public void onSucceeded(int baudIndex) {
                                                        onPortFailed();
                                                    }

                                                    @Override
                                                    public void onFailed() {
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed() {
                                        LogUtil.logError("BaseBleSlavePort", "use baud 115200 communicate fail");
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("mHandler-handleMessage:"), "BaseBleSlavePort");
                }
            }
        };

    }


    @Override
    public void open(){
        // Pending probe messages and the heartbeat executor are stopped without sending any
        // link-status update.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (heartExecutor != null) {
            heartExecutor.shutdown();
            heartExecutor = null;
        }
        heartCount.set(0);
    }
    @Override
    public void onSessionChanged(MessageContext context){
        // Reports event 2 and sends status 2 under key 0x0113.
        MainService.getInstance().notifyEvent(2);
        HashMap<Integer, byte[]> payload = new HashMap<>();
        byte[] reason = new byte[1];
        reason[0] = (byte) 0x02;
        payload.put(0x0113, reason);
        sendResponse(payload);
    }
}
