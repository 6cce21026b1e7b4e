package app.ixrotro;

import app.device.BasicDevice;
import app.device.BleDeviceHandler;
import app.device.DeviceProtocol;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.support.LogUtil;
import app.util.ByteUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.mibebex.mid.service.MainService;

import device.base.BaseDevice;
import device.base.BasePort;

import port.SerialIoManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Channel 6: a BLE central module driven with AT commands over serial, as the slave ports drive
 * theirs. sendCommand writes a command line and keeps it in lastCmd until the module answers OK or
 * ERROR; while no command waits (lastCmd empty, as callers set it before sendBytes), what the module
 * sends is the connected peripheral's data and goes to its device as a source-6 frame. A command
 * that names a MAC of macToIndex connects that peripheral on OK; AT+DISCON=&lt;mac&gt; disconnects it.
 * A scan answers one line +SCAN:&lt;mac&gt;,&lt;advertised bytes&gt; per sensor found before its OK.
 * The code names no device file for the module: the setting mid.dev.blemaster gives it.
 */
public class BleMasterPort extends BasePort {
    public static volatile BleMasterPort instance;

    public SerialIoManager workThread;
    public String lastCmd = "";
    public Map<String, Integer> macToIndex = new ConcurrentHashMap<>();
    public Map<Integer, String> indexToMac = new ConcurrentHashMap<>();
    public int connectedIndex = -1;
    public String receiveBuffer = "";

    public BleMasterPort(Context context) {
        super(context);
        LogUtil.logInfo("BleMasterPort", "BleMasterPort-构造函数");
    }

    /**
     * 0xFFFF00 opens the port while it is closed, at most 3 attempts 1 s apart, as the other ports.
     */
    @Override
    public void init() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0xFFFF00 && !running && ++sequence <= 3) {
                        openSerial();
                        sendEmptyMessageDelayed(0xFFFF00, 1000);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("mHandler-handleMessage:"), "BleMasterPort");
                }
            }
        };
    }

    public final void openSerial() {
        try {
            if (serialPort == null) {
                File device = new File(System.getProperty("mid.dev.blemaster", ""));
                if (!device.exists()) {
                    LogUtil.logError("BleMasterPort", "OpenSerial-文件不存在");
                    return;
                }
                serialPort = new SerialPort(device, 115200, 0, 1);
            }
            running = true;
            if (workThread == null) workThread = new SerialIoManager("BleMaster", serialPort, this, 500);
            workThread.startReading();
            workThread.startWriting();
            LogUtil.logInfo("BleMasterPort", "OpenSerial-Open Success");
        } catch (Exception e) {
            running = false;
            serialPort = null;
            ErrorLogger.logError(e, MessageBuilder.create("OpenSerial-Exception:"), "BleMasterPort");
        }
    }

    /** Asks the module to scan for peripherals whose name holds nameFilter ("" for all). */
    public void startScan(String nameFilter) {
        sendCommand("AT+SCAN=" + nameFilter + "\r\n");
    }

    public void sendCommand(String cmd) {
        lastCmd = cmd;
        onReceive(cmd.getBytes(StandardCharsets.US_ASCII));
    }

    public void sendBytes(byte[] data) {
        onReceive(data);
    }

    /** Hands bytes to the writer thread of the serial link. */
    @Override
    public void onReceive(byte[] data) {
        if (workThread != null && workThread.writeHandler != null) {
            Message message = Message.obtain();
            message.obj = data;
            workThread.writeHandler.sendMessage(message);
        }
    }

    @Override
    public void onData(byte[] data) {
        if (lastCmd.isEmpty()) {
            BaseDevice device = MainService.getInstance() == null ? null : MainService.getInstance().getPortMap().get(connectedIndex);
            if (device != null) {
                device.sendData(6, connectedIndex, 0, data);
            }
            return;
        }
        receiveBuffer += new String(data, StandardCharsets.US_ASCII);
        int end;
        while ((end = receiveBuffer.indexOf("\r\n")) >= 0) {
            String line = receiveBuffer.substring(0, end);
            receiveBuffer = receiveBuffer.substring(end + 2);
            if (line.startsWith("OK")) {
                onCommandDone(lastCmd.trim());
            } else if (line.startsWith("ERROR")) {
                LogUtil.logError("BleMasterPort", "AT-ERROR:" + lastCmd.trim());
                lastCmd = "";
            } else if (line.startsWith("+SCAN:")) {
                onScanResult(line.substring("+SCAN:".length()));
            } else if (!line.isEmpty()) {
                LogUtil.logInfo("BleMasterPort", "AT:" + line);
            }
        }
    }

    private void onCommandDone(String cmd) {
        lastCmd = "";
        receiveBuffer = "";
        if (cmd.startsWith("AT+DISCON=")) {
            String mac = cmd.substring("AT+DISCON=".length());
            Integer index = macToIndex.get(mac);
            if (index != null) {
                indexToMac.remove(index);
                if (index == connectedIndex) connectedIndex = -1;
                setConnected(index, false);
            }
        } else {
            for (Map.Entry<String, Integer> e : macToIndex.entrySet()) {
                if (cmd.contains(e.getKey())) {
                    connectedIndex = e.getValue();
                    indexToMac.put(connectedIndex, e.getKey());
                    setConnected(connectedIndex, true);
                    break;
                }
            }
        }
    }

    /**
     * A sensor found: MAC and advertised bytes in hex, the advertised bytes led by the sensor's type,
     * the short port of its device (8003 TPMS, 8004 gas, 8005 temperature). It goes into that
     * device's list under its MAC, as the device's 0x0200 query cuts it (TPMS: the 6-byte MAC; gas
     * and temperature: the MAC and the first 8 data bytes), and its age restarts.
     */
    private void onScanResult(String result) {
        String mac = result.substring(0, result.indexOf(','));
        byte[] advertised = ByteUtils.hexToBytes(result.substring(mac.length() + 1));
        BaseDevice device = MainService.getInstance() == null ? null : MainService.getInstance().getShortPortMap()
                .get(ByteUtils.bytesToShort(new byte[]{advertised[0], advertised[1]}));
        byte[] entry = Arrays.copyOf(ByteUtils.hexToBytes(mac), 14);
        System.arraycopy(advertised, 2, entry, 6, Math.min(advertised.length - 2, 8));
        if (device instanceof BleDeviceHandler) {
            addSensor(((BleDeviceHandler) device).dataChunks, ((BleDeviceHandler) device).retryCounts, mac, Arrays.copyOf(entry, 6));
        } else if (device instanceof DeviceProtocol) {
            addSensor(((DeviceProtocol) device).cacheEntries, ((DeviceProtocol) device).expiryCounts, mac, entry);
        } else if (device instanceof BasicDevice) {
            addSensor(((BasicDevice) device).cacheMap, ((BasicDevice) device).expiryCount, mac, entry);
        }
    }

    private void addSensor(Map<String, byte[]> sensors, Map<String, AtomicInteger> ages, String mac, byte[] entry) {
        sensors.put(mac, entry);
        ages.put(mac, new AtomicInteger());
    }

    private void setConnected(int index, boolean connected) {
        BaseDevice device = MainService.getInstance() == null ? null : MainService.getInstance().getPortMap().get(index);
        if (device != null) {
            device.updateConnectState(6, index, connected);
        }
    }

    /** Release: drops queued messages and the peripheral links. */
    @Override
    public void open() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        lastCmd = "";
        receiveBuffer = "";
        connectedIndex = -1;
        indexToMac.clear();
        macToIndex.clear();
    }
}
