/*
 * Drives a BLE slave module over a serial link by sending it AT commands and reading its text
 * replies. probeBaud opens the serial device and the BLE stream, starts the SerialIoManager, then
 * queries the MAC. openWithBaud reconfigures the UART, and handleRequest sets the advertised name.
 * Each query is repeated through handler messages 14 (name), 16 (MAC) and 17 (baud), each counted
 * by its own retry field, and onData cancels the repeat when an AT+OK reply arrives. The flags
 * awaitingMac, nameRequested and changingBaud decide which pending operation an AT+OK reply
 * completes.
 */
package app.ixrotro;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.protocol2.Frame;
import app.support.LogUtil;
import app.task.ControlTask;
import device.base.BasePort;
import app.util.ByteUtils;

import android.content.Context;
import android.os.Message;

import android_serialport_api.SerialPort;

import port.BaseBleSlavePort;
import port.SerialIoManager;

import device.codes.BaudRate;

import com.mibebex.mid.service.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;

public class TiBleSlavePort extends BaseBleSlavePort{
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed port.
     */
    public static volatile TiBleSlavePort instance;
    public int nameRetries = 0;
    public int macRetries = 0;
    public int baudRetries = 0;
    /**
     * This is the command that message 17 repeats; openWithBaud replaces it with the requested
     * rate before it schedules the first retry.
     */
    private String baudCmd = "AT+UART_CFG=256000,3,0,0\r\n";
    public boolean awaitingMac = false;
    public boolean nameRequested = false;
    public ControlTask pendingRequest;
    public BaudProbeListener openListener;
    public int baudRate2;
    public boolean changingBaud;
    public OpenCallback baudListener;
    public InputStream inputStream;
    public OutputStream outputStream;

    public TiBleSlavePort(Context context){
        super(context);
        LogUtil.logInfo("TiBleSlavePort", "TiBleSlavePort-构造函数");
    }

    /**
     * Creates the single port lazily; the first caller's context is kept, and contexts passed
     * later are ignored.
     */
    public static TiBleSlavePort getInstance(Context context){
        if(instance == null){
            synchronized (TiBleSlavePort.class){
                if(instance == null){
                    instance = new TiBleSlavePort(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what){
            case 14:
                // The counter is bumped before the check, so starting from 0 the name query is
                // resent three times and the fourth message logs the failure.
                nameRetries++;
                if(nameRetries < 4){
                    int logLevel = LogUtil.logCount;
                    onReceive("AT+NAME=?\r\n".getBytes());
                    handler.sendEmptyMessageDelayed(14, 1000L);
                }else {
                    LogUtil.logInfo("TiBleSlavePort", "获取从机MAC名称失败");
                }
                break;
            case 15:
                nameRequested = false;
                break;
            case 16:
                // Same scheme as the name query, but giving up also clears awaitingMac and reports
                // failure to the probe listener.
                macRetries++;
                if(macRetries < 4){
                    int logLevel = LogUtil.logCount;
                    onReceive("AT+DEVID=?\r\n".getBytes());
                    handler.sendEmptyMessageDelayed(16, 1000L);
                }else {
                    awaitingMac = false;
                    LogUtil.logInfo("TiBleSlavePort", "获取从机MAC地址失败");
                    if(openListener!=null) openListener.onFailed();
                }
                break;
            case 17:
                // The limit of 6 allows five resends of baudCmd before changingBaud is cleared and
                // the baud callback fails.
                baudRetries++;
                if(baudRetries < 6){
                    onReceive(baudCmd.getBytes());
                    handler.sendEmptyMessageDelayed(17, 1000L);
                }else {
                    changingBaud = false;
                    LogUtil.logInfo("TiBleSlavePort", "切换蓝牙设备的波特率失败");
                    if(baudListener !=null) baudListener.onFailed();
                }
                break;
        }
    }

    @Override
    public void openWithBaud(BaudRate rate, OpenCallback callback) {
        // The command goes out 100 ms later on the handler thread; the anonymous Runnable captures
        // the rate.
        baudListener = callback;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changingBaud = true;
                baudRetries = 0;
                // A rate whose value is 115200 yields AT+UART_CFG=115200,3,0,0 plus CRLF; storing
                // it in baudCmd makes every retry of message 17 repeat that same rate.
                String cmd = "AT+UART_CFG=" + rate.getValue() + ",3,0,0\r\n";
                baudCmd = cmd;
                onReceive(cmd.getBytes());
                handler.sendEmptyMessageDelayed(17, 1000);
            }
        }, 100);
    }

    @Override
    public void probeBaud(BaudRate rate, BaudProbeListener listener) {
        try {
            int baud = rate.getValue();
            this.openListener = listener;
            // The device is opened only once; later probes reuse serialPort and the streams, and
            // only restart the I/O and the MAC query.
            if(serialPort == null){
                File file = new File(System.getProperty("mid.dev.ttyS2", "/dev/ttyS2"));
                // Notifies the listener and returns without resetting running or
                // serialPort.
                if(!file.exists()){
                    LogUtil.logError("TiBleSlavePort", "OpenSerial-文件不存在");
                    if(openListener != null) openListener.onFailed();
                    return;
                }
                baudRate2 = baud;
                // The last SerialPort argument is true only for a non-standard rate.
                boolean flag = BaudRate.isStandard(baud);
                serialPort = new SerialPort(file, baudRate2, 0, 1, !flag);
                File bleFile = new File(System.getProperty("mid.dev.stble1", "/dev/stble1"));
                // Reads and writes go through the BLE device file, not through serialPort's own
                // streams.
                inputStream = new FileInputStream(bleFile);
                outputStream = new FileOutputStream(bleFile);
            }
            running = true;
            // The manager is created on the first successful probe and reused after that.
            if(workThread == null){
                workThread = new SerialIoManager("TiBleSlave", inputStream, outputStream, this, 500);
            }
            workThread.startReading();
            workThread.startWriting();
            LogUtil.logInfo("TiBleSlavePort", "OpenSerial-Open Success:" + baud);
            awaitingMac = true;
            macRetries = 0;
            // The probe's result comes later: from onData once a valid MAC arrives, or as a
            // failure after the MAC retries run out.
            handler.sendEmptyMessageDelayed(16,100);
            return;
        } catch (SecurityException e){
            LogUtil.logError("TiBleSlavePort", "OpenSerial-SecurityException:" + e.getMessage());
        } catch (IOException e){
            ErrorLogger.logError(e, MessageBuilder.create("OpenSerial-IOException:"), "TiBleSlavePort");
        } catch (Exception e){
            ErrorLogger.logError(e, MessageBuilder.create("OpenSerial-Exception:"),"TiBleSlavePort");
        }
        // Reached only after an exception, because the return above skips this cleanup on success.
        running = false;
        releasePort();
        serialPort = null;
        if(openListener != null) openListener.onFailed();
    }

    private void releasePort(){
        // Each close is guarded on its own so that a failing stream does not stop the others from
        // closing.
        try { if(inputStream != null) inputStream.close(); } catch (IOException ignored) {}
        try { if(outputStream != null) outputStream.close(); } catch (IOException ignored) {}
        if(serialPort != null) serialPort.close();
    }

    @Override
    public void handleRequest(String bleName, BasePort basePort, Frame msg) {
        // While a name change is in flight, further requests are dropped; message 15 clears the
        // flag after 150 ms unless an AT+OK has done so first.
        if(!nameRequested){
            String cmd = "AT+NAME=" + bleName + "\r\n";
            onReceive(cmd.getBytes());
            // The task keeps the requesting port and frame so that onData can answer them with an
            // error.
            ControlTask task = new ControlTask();
            this.pendingRequest = task;
            task.port = basePort;
            task.context = msg;
            nameRequested = true;
            handler.sendEmptyMessageDelayed(15, 150L);
        }
    }

    @Override
    public String getSlaveName(){
        return "TI_BLE_SLAVE";
    }

    @Override
    public void onPortReady(){
        onReceive("AT+DISA\r\n".getBytes());
    }

    @Override
    public void onPortFailed(){
        // Restarts the name query cycle from zero, with the first attempt after 100 ms.
        nameRetries = 0;
        handler.sendEmptyMessageDelayed(14, 100L);
    }

    public final boolean isValidMac(String mac){
        // True only for exactly twelve hex digits, e.g. A1B2C3D4E5F6; null, or a value with
        // separators such as colons, gives false.
        return mac != null ? Pattern.matches("[A-Fa-f0-9]{12}", mac) : false;
    }

    @Override
    public void onData(byte[] data) {
        String msg = new String(data, StandardCharsets.US_ASCII);
        // Anything without one of the three AT markers is treated as payload; because AT+OK is
        // tested first, a reply that also holds a connection marker is handled only as AT+OK.
        if(!msg.contains("AT+OK") && !msg.contains("AT+CON=SUCCESS") && !msg.contains("AT+CON=STOP")){
            handleBytes(data);
        } else if(msg.contains("AT+OK")){
            int logLevel = LogUtil.logCount;
            // AT+OK CRLF A1B2C3D4E5F6 CRLF splits into two parts, the second being the value; a
            // bare AT+OK gives one part and skips this block.
            String[] bleNameList = msg.split("\r\n");
            if(bleNameList.length >= 2){
                if(awaitingMac && isValidMac(bleNameList[1])){
                    // Removing the queued message and pushing the counter to the limit stops
                    // further MAC queries.
                    if(handler.hasMessages(16)){
                        macRetries = 6;
                        handler.removeMessages(16);
                    }
                    awaitingMac = false;
                    String mac = bleNameList[1];
                    HashMap<Integer, byte[]> paramMap = new HashMap<>();
                    // The hex string is converted to bytes and sent under parameter key 283.
                    byte[] macBytes = ByteUtils.hexToBytes(mac);
                    paramMap.put(283, macBytes);
                    this.sendResponse(paramMap);
                    if(openListener != null) openListener.onSucceeded(baudRate2);
                } else if(!nameRequested){
                    LogUtil.logInfo("TiBleSlavePort", "analyseATCmd-bleNameList[1]:" + bleNameList[1]);
                    sendName(bleNameList[1]);
                    if(handler.hasMessages(14)){
                        nameRetries = 6;
                        handler.removeMessages(14);
                    }
                }
            }

            // An AT+OK during a name change: if the service holds a port at key -1, the saved
            // request is answered through sendError with code 0, and then the name is queried
            // again in a fresh retry cycle.
            if(nameRequested){
                if(MainService.getInstance().getShortPortMap().get((short)-1) != null && pendingRequest != null){
                    pendingRequest.port.sendError(0, pendingRequest.context);
                    pendingRequest = null;
                }
                nameRequested = false;
                nameRetries = 0;
                onReceive("AT+NAME=?\r\n".getBytes());
                handler.sendEmptyMessageDelayed(14, 1000);
            } else if(changingBaud){
                if(handler.hasMessages(17)){
                    baudRetries = 6;
                    handler.removeMessages(17);
                }
                changingBaud = false;
                onReceive("AT+SOFT_RST=1\r\n".getBytes());
                handler.postDelayed(new SoftResetTask(this), 1000);
            }
        } else if(msg.contains("AT+CON=SUCCESS")){
            // The connection-success marker starts the heartbeat, and the stop marker ends it.
            this.startHeartbeat();
        } else if(msg.contains("AT+CON=STOP")){
            this.stopHeartbeat();
        }
    }

    @Override
    public void open() {
        // Only clears request state and retry counters; opening the device is left to probeBaud.
        nameRequested = false;
        nameRetries = 0;
        macRetries = 0;
        baudRetries = 0;
    }
}
