/*
 * Drives a Bluetooth LE slave module over a serial line with AT commands, turning each text reply
 * into the next command. sendAt records the command in lastCommand, passes its bytes to onReceive
 * and posts retry message 1 for 200 ms later. dispatchMessage resends on each timeout until
 * retryCount reaches 3, then hands the failure to the callback that matches lastCommand. While
 * ready is true, onData splits replies into CRLF lines, cancels the pending retry on a recognised
 * reply and chooses the next step from lastCommand on each OK. While ready is false the bytes go
 * to handleBytes instead.
 */
package app.ixrotro;

import android.content.Context;
import android.os.Message;

import android_serialport_api.SerialPort;

import app.device.CommandPort;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.support.LogUtil;
import app.util.ByteUtils;

import com.mibebex.mid.service.MainService;

import device.base.BasePort;
import device.codes.BaudRate;

import app.protocol2.Frame;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import port.BaseBleSlavePort;
import port.OpenCallbackImpl;
import port.SerialIoManager;

public class EspBleSlavePort extends BaseBleSlavePort
{
    public static EspBleSlavePort instance;

    public AdvStartCallback advCallback;
    public AdvDataCallback advDataCallback;
    public ConnectCallback openCallback;
    public NameCallback nameCallback;
    public SppCallback sppCallback;
    public UartCallback uartCallback;
    /**
     * Routes replies and timeouts by comparison, so it must be set before the command goes out, as
     * sendAt and setBleName do.
     */
    public String lastCommand = "";
    /**
     * Timeout count for the command in flight; steps reset it to 0 first so the command gets its
     * full set of resends.
     */
    public int retryCount = 0;
    public BaudProbeListener serialCallback;
    /**
     * True while incoming text is parsed as AT replies. An SPP callback's onSpp sets it false,
     * after which raw bytes go to handleBytes until a "ready" or +QUITT chunk, or the delayed
     * tasks after "+++", set it again.
     */
    public boolean ready = true;
    public String deviceName="";
    /**
     * Set by handleRequest and cleared by openSpp or by the SPP callback it installs; while set,
     * new requests are dropped.
     */
    public boolean busy = false;
    /**
     * Tail of the received text that has not yet reached its CRLF.
     */
    public String receiveBuffer = "";

    /**
     * Baud rate kept from probeBaud and passed to serialCallback.onSucceeded once ATE0 is
     * acknowledged.
     */
    public int uartPort;

    public EspBleSlavePort(Context ctx)
    {
        super(ctx);
    }

    public static EspBleSlavePort getInstance(Context ctx)
    {
        if (instance == null)
        {
            synchronized (EspBleSlavePort.class)
            {
                instance = new EspBleSlavePort(ctx);
            }
        }

        return instance;
    }

    @Override
    public void dispatchMessage(Message msg)
    {
        switch (msg.what)
        {
            // probeBaud posts message 0 100 ms after "+++", so a reset follows; the module's
            // "ready" chunk then continues the chain in onData.
            case 0:
            {
                //发送复位指令
                retryCount = 0;
                sendAt("AT+RST\r\n");
                break;
            }
            case 1:
            {
                // Example: after a reset to 0, the first and second timeouts resend (1 and 2) and
                // the third reaches 3 and gives up, so a command goes out at most three times, 200
                // ms apart.
                retryCount++;
                String cmd = (String) msg.obj;
                if (retryCount < 3)
                {
                    sendAt(cmd);
                }
                else
                {//重试次数用尽，通知对应指令的回调
                    // Giving up is routed by lastCommand; several callbacks get onResult(true),
                    // and a failed AT+BLENAME= still goes on to openSpp.
                    if (lastCommand.contains("AT+RST\r\n"))
                    {
                        if (serialCallback != null)
                        {
                            serialCallback.onFailed();
                        }
                    }
                    else if (lastCommand.contains("AT+BLEADVDATA"))
                    {
                        if (advDataCallback != null) advDataCallback.onResult(true);
                    }
                    else if (lastCommand.contains("AT+BLENAME?\r\n"))
                    {
                        if (nameCallback != null) nameCallback.onResult(true);
                    }
                    else if (lastCommand.contains("AT+BLENAME="))
                    {
                        if (openCallback != null)
                        {
                            // openCallback is only ever set by setBleName, to a PendingConnection,
                            // which this cast relies on.
                            PendingConnection pa = (PendingConnection) openCallback;
                            pa.owner.openSpp(pa.useSpp);
                        }
                    }
                    else if (lastCommand.contains("AT+BLESPP\r\n"))
                    {
                        if (sppCallback != null) sppCallback.onResult(true);
                    }
                    else if (lastCommand.contains("AT+BLEADVPARAM=50,50,0,0,7,0,,\r\n"))
                    {
                        if (advCallback != null) advCallback.onResult(true);
                    }
                    else if (lastCommand.contains("AT+UART_DEF="))
                    {
                        if (uartCallback != null)
                        {
                            // uartCallback must be a UartCallbackImpl wrapping an
                            // OpenCallbackImpl, or these casts throw ClassCastException.
                            OpenCallback sc = ((UartCallbackImpl) uartCallback).openCallback;
                            if (sc != null)
                            {
                                OpenCallbackImpl oci = (OpenCallbackImpl) sc;
                                LogUtil.logError("BaseBleSlavePort", "change device baud fail");
                                oci.owner.onPortFailed();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void handleRequest(String name, BasePort port, Frame frame)
    {
        // A request arriving while busy is dropped, not queued.
        if (!busy)
        {
            busy = true;

            // In AT mode the name is set at once. Otherwise "+++" is sent, and 1 s later ready is
            // restored and the name is set with overwrite true, which later opens SPP.
            if (ready) setBleName(name, port, frame, false);
            else
            {
                onReceive("+++".getBytes());
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ready = true;
                        setBleName(name, port, frame, true);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public String getSlaveName()
    {
        return "ESP_BLE_SLAVE";
    }

    @Override
    public void onPortReady()
    {
        // Sends "+++"; 100 ms later it restores AT parsing and sends AT+BLEDISCONN=0.
        onReceive("+++".getBytes());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ready = true;
                sendAt("AT+BLEDISCONN=0\r\n");
            }
        }, 100);
    }

    @Override
    public void onPortFailed()
    {
        // Starts the setup chain, each OK in onData sending the next step: AT+CWMODE=0,
        // AT+BLEINIT=2, AT+BLEGATTSSRVCRE, then after an OK to AT+BLEGATTSSRVSTART come
        // AT+BLEADDR?, AT+SYSMSG=5, AT+BLESPPCFG and AT+BLENAME?.
        retryCount = 0;
        sendAt("AT+CWMODE=0\r\n");
    }

    /**
     * onDone follows an OK to AT+BLEADVDATA; onResult(true) follows exhausted retries.
     */
    public interface AdvDataCallback
    {
        void onDone();

        void onResult(boolean passed);
    }

    /**
     * onDone follows an OK to AT+BLEADVPARAM; onResult(true) follows exhausted retries.
     */
    public interface AdvStartCallback
    {
        void onDone();
        void onResult(boolean passed);
    }

    /**
     * onName receives deviceName after the OK to AT+BLENAME?; onResult(true) follows exhausted
     * retries.
     */
    public interface NameCallback
    {
        void onName(String name);

        void onResult(boolean passed);
    }

    /**
     * onSpp follows an OK to AT+BLESPP; onResult(true) follows exhausted retries.
     */
    public interface SppCallback
    {
        void onSpp();

        void onResult(boolean passed);
    }

    /**
     * Marker type; dispatchMessage and onData cast it to PendingConnection.
     */
    public interface ConnectCallback
    {
    }

    /**
     * Marker type; read only after a cast to UartCallbackImpl.
     */
    public interface UartCallback
    {
    }

    /** Keeps the callback of openWithBaud for the reply to AT+UART_DEF. */
    public static class UartCallbackImpl implements UartCallback
    {
        public final OpenCallback openCallback;

        public UartCallbackImpl(OpenCallback openCallback)
        {
            this.openCallback = openCallback;
        }
    }

    /**
     * Sends AT+BLENAME= the way sendAt does, but first stores a PendingConnection so that the OK
     * or the final timeout can answer the request and open SPP according to overwrite.
     */
    public final void setBleName(String name, BasePort port, Frame frame,boolean overwrite)
    {
        openCallback = new PendingConnection(this, port, frame,overwrite);
        retryCount = 0;
        // Example: the name ab"c gives AT+BLENAME="ab\"c" followed by CRLF.
        String cmd = "AT+BLENAME=\"" + escapeAtString(name) + "\"\r\n";
        lastCommand = cmd;
        onReceive(cmd.getBytes());
        Message m = new Message();
        m.what = 1;
        m.obj = cmd;
        handler.sendMessageDelayed(m, 200);
    }

    /**
     * Drops CR, LF and NUL and puts a backslash before each backslash, quote and comma; null gives
     * an empty string.
     */
    private static String escapeAtString(String value)
    {
        StringBuilder sb = new StringBuilder();
        if (value == null) return "";
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\r' || c == '\n' || c == '\0') continue;
            if (c == '\\' || c == '"' || c == ',') sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    public final void startAdvertising(String name, AdvDataCallback callback)
    {
        retryCount = 0;
        advDataCallback = callback;
        // Name bytes use the platform default charset.
        byte[] buf = name.getBytes();
        // The length byte is the name length plus one; e.g. "abc" puts 04, 09 and 616263 between
        // the fixed prefix and suffix.
        sendAt("AT+BLEADVDATA=\"020106" + ByteUtils.byteToHexUpper((byte) (buf.length + 1)) + "09" + ByteUtils.bytesToHex(buf) + "030302A0\"\r\n");
    }

    public final void openSpp(boolean overwrite)
    {
        // overwrite comes from PendingConnection.useSpp. When false, busy is cleared at once; when
        // true, AT+BLESPP is sent, and busy is cleared by whichever callback method runs, with
        // onSpp also leaving AT mode.
        if(overwrite)
        {
            sppCallback = new SppCallback()
            {
                @Override
                public void onSpp()
                {
                    busy = false;
                    ready = false;
                }

                @Override
                public void onResult(boolean passed)
                {
                    busy = false;
                }
            };
            retryCount = 0;
            sendAt("AT+BLESPP\r\n");
        }
        else
        {
            busy = false;
        }
    }

    /**
     * Every command is paired with retry message 1 for 200 ms later; a recognised reply removes
     * that message, and if none comes dispatchMessage resends or gives up.
     */
    public final void sendAt(String cmd)
    {
        lastCommand = cmd;
        onReceive(cmd.getBytes());
        Message m = new Message();
        m.what = 1;
        m.obj = cmd;
        handler.sendMessageDelayed(m, 200);
    }

    @Override
    public void onData(byte[] buffer)
    {
        String line = new String(buffer);
        // Matches only when a chunk is exactly this text; it clears the stored name and restarts
        // the chain with AT+GMR.
        if ("\r\nready\r\n".equals(line))
        {
            ready = true;
            deviceName = "";
            retryCount = 0;
            sendAt("AT+GMR\r\n");
        }
        // This check and the +BLEDISCONN one below look at the raw chunk before buffering, so they
        // act even when ready is false.
        if(line.contains("+QUITT\r\n"))
        {
            ready = true;
        }
        // On disconnect the heartbeat stops and advertising restarts. The OK to AT+BLEADVPARAM
        // sends the advertising data with the last known deviceName, and the OK to that data sends
        // AT+BLEADVSTART 200 ms later.
        if (line.indexOf("+BLEDISCONN") == 0)
        {
            LogUtil.logInfo("Esp32BleSlavePort", "蓝牙设备断开:" + line);
            stopHeartbeat();
            retryCount = 0;
            advCallback = new AdvStartCallback()
            {
                @Override
                public void onDone()
                {
                    startAdvertising(deviceName,new AdvDataCallback()
                    {
                        @Override
                        public void onDone()
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sendAt("AT+BLEADVSTART\r\n");
                                }
                            },200);
                        }

                        @Override
                        public void onResult(boolean passed)
                        {

                        }
                    });
                }

                @Override
                public void onResult(boolean passed)
                {}
            };
            sendAt("AT+BLEADVPARAM=50,50,0,0,7,0,,\r\n");
        }
        // Only complete CRLF-terminated lines are parsed, joined with any piece stored earlier. A
        // trailing piece without CRLF is skipped and stored in receiveBuffer.
        if (ready)
        {
            // Example: "OK\r\n+BLEN" splits into "OK" and "+BLEN"; with no trailing CRLF, only
            // "OK" is handled and "+BLEN" waits for the rest.
            receiveBuffer += line;
            String[] list = receiveBuffer.split("\r\n");
            if (list.length > 0)
            {
                int len = list.length;
                if (receiveBuffer.endsWith("\r\n"))
                {
                    receiveBuffer = "";
                }
                else
                {
                    len = len - 1;
                    receiveBuffer = list[list.length - 1];
                }
                for (int i = 0; i < len; i++)
                {
                    line = list[i];
                    if (line.indexOf("+BLEADDR") == 0)
                    {
                        // The reply ends the pending retry of the command in flight.
                        if (handler.hasMessages(1)) handler.removeMessages(1);
                        // Example: +BLEADDR:"aa:bb:cc:dd:ee:ff" is 28 characters long; characters
                        // 10 to 26 hold the address, and without colons it becomes 12 hex digits,
                        // sent as 6 bytes under key 283.
                        if (line.length() > 27)
                        {
                            line = line.substring(10, 27).replace(":", "");
                            HashMap<Integer, byte[]> params = new HashMap<>();
                            params.put(283, ByteUtils.hexToBytes(line));
                            sendResponse(params);
                            LogUtil.logInfo("Esp32BleSlavePort", "获取从机mac成功: " + line);
                        }
                    }
                    else if (line.indexOf("+BLENAME") == 0)
                    {
                        if (handler.hasMessages(1)) handler.removeMessages(1);
                        if (line.length() > 9)
                        {
                            // Everything after "+BLENAME:" is the name, e.g. +BLENAME:dev1 gives
                            // dev1.
                            deviceName = line.substring(9);
                            LogUtil.logInfo("Esp32BleSlavePort", "获取从机名字成功: " + deviceName);
                        }
                    }
                    else if (line.indexOf("+BLECONN") == 0)
                    {
                        if (handler.hasMessages(1)) handler.removeMessages(1);
                        if (line.length() > 29)
                        {
                            // Characters 12 to 28 hold the peer address after a prefix such as
                            // +BLECONN:0," with its quote.
                            LogUtil.logInfo("Esp32BleSlavePort", "蓝牙设备连接成功 MAC:" + line.substring(12, 29));
                            startHeartbeat();
                        }
                    }
                    else if (line.indexOf("+WRITE:0,1,6,1,2") == 0)
                    {
                        // The OK to the AT+BLESPP sent here makes SppSession leave AT mode.
                        sppCallback = new SppSession(this);
                        retryCount = 0;
                        sendAt("AT+BLESPP\r\n");
                    }
                    else if (line.indexOf("+RFPOWER") == 0)
                    {
                        if (handler.hasMessages(1)) handler.removeMessages(1);
                        LogUtil.logInfo("Esp32BleSlavePort", "获取到RF TX Power：" + line);
                        // Expects four comma-separated integers after "+RFPOWER:", and parseInt
                        // throws NumberFormatException on any other field. If the last three are
                        // all 13, advertising starts; otherwise they are set to 13.
                        String[] info = line.substring(9).split(",");
                        if(info.length==4)
                        {
                            int mode = Integer.parseInt(info[0]);
                            int powerG = Integer.parseInt(info[1]);
                            int powerB = Integer.parseInt(info[2]);
                            int powerA = Integer.parseInt(info[3]);
                            if(powerG==13&&powerB==13&&powerA==13)
                            {
                                LogUtil.logInfo("Esp32BleSlavePort", "获取到RF TX Power均为待设定值");
                                sendAt("AT+BLEADVSTART\r\n");
                            }
                            else
                            {
                                sendAt("AT+RFPOWER=78,13,13,13\r\n");
                            }
                        }
                    }
                    else if (line.contains("version"))
                    {
                        LogUtil.logInfo("Esp32BleSlavePort", "获取到版本号信息：" + line);
                    }
                    else if (line.indexOf("OK") == 0)
                    {
                        // An OK is matched to its command through lastCommand; branches ending in
                        // continue skip the ATE0 at the end, so only the AT+GMR branches reach it.
                        if (handler.hasMessages(1)) handler.removeMessages(1);
                        if ("AT+GMR\r\n".equals(lastCommand))
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "获取到版本号成功");
                        }
                        else if ("AT+RST\r\n".equals(lastCommand))
                        {
                            continue;
                        }
                        else if ("ATE0\r\n".equals(lastCommand))
                        {
                            // ATE0 completes the probe: serialCallback learns the baud rate that
                            // worked.
                            if (serialCallback != null) serialCallback.onSucceeded(uartPort);
                            continue;
                        }
                        else if ("AT+CWMODE=0\r\n".equals(lastCommand))
                        {
                            retryCount = 0;
                            sendAt("AT+BLEINIT=2\r\n");
                            continue;
                        }
                        else if ("AT+BLEINIT=2\r\n".equals(lastCommand))
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "parseATData: 设置蓝牙角色成功");
                            retryCount = 0;
                            sendAt("AT+BLEGATTSSRVCRE\r\n");
                            continue;
                        }
                        else if ("AT+BLEGATTSSRVCRE\r\n".equals(lastCommand))
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "服务端服务创建成功");
                            // The next step is deferred 200 ms through GattServiceStarter; the
                            // chain resumes at the OK to AT+BLEGATTSSRVSTART.
                            handler.postDelayed(new GattServiceStarter(this), 200);
                            continue;
                        }
                        else if ("AT+BLEGATTSSRVSTART\r\n".equals(lastCommand))
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "服务端开启服务成功");
                            retryCount = 0;
                            sendAt("AT+BLEADDR?\r\n");
                            continue;
                        }
                        else if ("AT+SYSMSG=5\r\n".equals(lastCommand))
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "配置系统提示信息成功");
                            retryCount = 0;
                            sendAt("AT+BLESPPCFG=1,1,6,1,5,0\r\n");
                            continue;
                        }
                        else if ("AT+BLESPPCFG=1,1,6,1,5,0\r\n".equals(lastCommand))
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "配置BLE SPP参数成功");
                            // The name query that follows reports through this callback once its
                            // OK arrives, passing the name taken from the +BLENAME line.
                            nameCallback = new AdvertiseStartCallback(this);
                            retryCount = 0;
                            deviceName = "";
                            sendAt("AT+BLENAME?\r\n");
                            continue;
                        }
                        else if ("AT+BLEADVSTART\r\n".equals(lastCommand))
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "服务端开启广播成功");
                            continue;
                        }
                        else if ("AT+BLESPP\r\n".equals(lastCommand))
                        {
                            if (sppCallback != null) sppCallback.onSpp();
                            continue;
                        }
                        else if (lastCommand.indexOf("AT+BLENAME=") == 0)
                        {
                            if (openCallback != null)
                            {
                                PendingConnection pa = (PendingConnection) openCallback;
                                // Error 0 is sent on the request's own port, and only when the
                                // port map holds an entry under key -1.
                                CommandPort p = (CommandPort) (MainService.getInstance().getShortPortMap()).get((short) -1);
                                if (p != null)
                                {
                                    pa.port.sendError(0, pa.frame);
                                }
                                // After the name is set it is read back, with the result going to
                                // AdvertiseRetryCallback.
                                pa.owner.nameCallback = new AdvertiseRetryCallback(pa);
                                pa.owner.retryCount = 0;
                                pa.owner.deviceName = "";
                                pa.owner.sendAt("AT+BLENAME?\r\n");
                            }
                            continue;
                        }
                        else if (lastCommand.indexOf("AT+BLEADVDATA") == 0)
                        {
                            if (advDataCallback != null) advDataCallback.onDone();
                            continue;
                        }
                        else if ("AT+BLEADVPARAM=50,50,0,0,7,0,,\r\n".equals(lastCommand))
                        {
                            if (advCallback != null) advCallback.onDone();
                            continue;
                        }
                        else if (lastCommand.indexOf("AT+BLEADDR?\r\n")==0)
                        {
                            retryCount = 0;
                            sendAt("AT+SYSMSG=5\r\n");
                            continue;
                        }
                        else if (lastCommand.indexOf("AT+BLENAME?\r\n")==0)
                        {
                            if (nameCallback != null) nameCallback.onName(deviceName);
                            continue;
                        }
                        else if (lastCommand.indexOf("AT+UART_DEF=")==0)
                        {
                            if (uartCallback != null)
                            {
                                OpenCallback sc = ((UartCallbackImpl) uartCallback).openCallback;
                                if (sc != null)
                                {
                                    ((OpenCallbackImpl) sc).onFailed();
                                }
                            }
                            continue;
                        }
                        else if(lastCommand.indexOf("AT+GMR\r\n")==0)
                        {
                            LogUtil.logError("Esp32BleSlavePort", "获取版本号超时");
                        }
                        else if(lastCommand.indexOf("AT+RFPOWER=78,13,13,13\r\n")==0)
                        {
                            LogUtil.logInfo("Esp32BleSlavePort", "设置RFPOWER成功");
                            // Once the power change is acknowledged, RfPowerQuery is posted 500 ms
                            // later.
                            handler.postDelayed(new RfPowerQuery(this),500);
                            continue;
                        }
                        else
                        {
                            continue;
                        }
                        // Reached only from the AT+GMR branches: echo is switched off next, and
                        // its OK calls serialCallback.
                        sendAt("ATE0\r\n");
                    }
                }
            }
        }
        else
        {
            // Outside AT mode the raw bytes go to handleBytes unparsed.
            handleBytes(buffer);
        }
    }

    @Override
    public void open()
    {
        super.open();
        retryCount = 0;
    }

    @Override
    public void openWithBaud(BaudRate baud,OpenCallback callback)
    {
        // The rate fills the first field of AT+UART_DEF, and the reply or the final timeout
        // reaches callback through UartCallbackImpl.
        int portVal = baud.getValue();
        UartCallback uc = new UartCallbackImpl(callback);
        retryCount = 0;
        uartCallback = uc;
        sendAt("AT+UART_DEF=" + portVal + ",8,1,0,1\r\n");
    }

    @Override
    public void probeBaud(BaudRate baud, BaudProbeListener callback)
    {
        // Opens the serial device named by the mid.dev.ttyS3 system property or /dev/ttyS3. A
        // missing device or any exception calls onFailed. On success it sends "+++" and posts
        // message 0, whose AT+RST starts the chain that ends in onSucceeded.
        try
        {
            int baud2 = baud.getValue();
            serialCallback = callback;
            LogUtil.logInfo("Esp32BleSlavePort", "OpenSerial:" + baud2);
            // An existing serialPort is reused, so the baud rate and uartPort only take the value
            // from the first opening.
            if (serialPort == null)
            {
                final File file = new File(System.getProperty("mid.dev.ttyS3", "/dev/ttyS3"));
                if (!file.exists())
                {
                    LogUtil.logError("Esp32BleSlavePort", "OpenSerial-文件不存在");
                    if (callback != null) callback.onFailed();
                    return;
                }

                uartPort = baud2;
                // The last SerialPort argument is true for a non-standard rate.
                boolean standardBaud = BaudRate.isStandard(baud2);
                // 创建串口对象
                serialPort = new SerialPort(file, baud2, 0, 1, !standardBaud);
            }
            running = true;
            // 打开串口成功则启动数据读取线程和数据写入线程
            if (workThread == null) workThread = new SerialIoManager("Esp32BleSlave", serialPort, EspBleSlavePort.this, 500);
            // 启动串口流的读取线程
            workThread.startReading();
            // 启动串口流的写入线程
            workThread.startWriting();
            // 串口打开成功
            LogUtil.logInfo("Esp32BleSlavePort", "OpenSerial-Open Success:");
            onReceive("+++".getBytes());
            handler.sendEmptyMessageDelayed(0,100);
        }
        catch (SecurityException ex)
        {
            // Each failure path clears running and serialPort so the next probe opens the device
            // again.
            running = false;
            serialPort = null;
            LogUtil.logError("Esp32BleSlavePort", MessageBuilder.create("OpenSerial-SecurityException:").append(ex.getMessage()).toString());
            if (callback != null) callback.onFailed();
        }
        catch (IOException ex)
        {
            running = false;
            serialPort = null;
            ErrorLogger.logError(ex, MessageBuilder.create("OpenSerial-IOException:"),"Esp32BleSlavePort");
            if (callback != null) callback.onFailed();
        }
        catch (Exception ex)
        {
            running = false;
            serialPort = null;
            ErrorLogger.logError(ex, MessageBuilder.create("OpenSerial-Exception:"),"Esp32BleSlavePort");
            if (callback != null) callback.onFailed();
        }
    }
}
