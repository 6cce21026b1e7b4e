/*
 * Runs as a bound and started Android service that owns the registry of ports and devices and
 * gives the bound client system, storage, database and firmware helpers. Port configuration
 * arrives either as intent extras in onStartCommand or through setDeviceConfig. Both fill
 * serialList and deviceConfigs in parallel, then start HandleThread or resend message 1 to its
 * handler. initPorts turns those two lists into channelPorts and devicePorts by port type. The
 * static instance, the platform flag GlobalState.state and ProtocolConstants.sysType are shared
 * state many methods read, so onStartCommand must run before code that calls getInstance or
 * branches on the platform.
 */
package com.mibebex.mid.service;

import app.device.CommandPort;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.firmware.DBManager;
import app.firmware.FleetBroadcastScheduler;
import app.firmware.KeyManager;
import app.firmware.MediaManager;
import app.firmware.PeripheralManager;
import callback.MediaCallback;
import app.message.MessageContext;
import app.messagetype.MessageType;
import app.packet.PacketBuilder;
import app.protocol.CreateDatabaseCommandBody;
import app.protocol.DataSource;
import app.protocol.FieldListCommandBody;
import app.protocol2.ProtocolConstants;
import command.ItemRegistry;
import app.model.InputDevice;
import app.support.CrashHandler;
import app.support.FileUtil;
import app.support.GlobalState;
import app.support.LogUtil;
import app.util.ByteUtils;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import device.base.BaseDevice;
import device.base.BasePort;
import device.codes.BaudRate;
import port.Base485Port;
import port.BaseBleSlavePort;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.mibebex.mid.expand.largepack.LargePackManager;

import app.ixrotro.BleMasterPort;
import app.ixrotro.CanPort;
import app.ixrotro.DataBasePort;
import app.ixrotro.DynamicDataPort;
import app.ixrotro.EspBleSlavePort;
import app.ixrotro.Rs4851Port;
import app.ixrotro.Rs4852Port;
import app.ixrotro.SampleWriter;
import app.ixrotro.ScreenPort;
import app.ixrotro.SocketCanPort;
import app.ixrotro.TiBleSlavePort;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public class MainService extends Service {
    /**
     * Static reference set by onStartCommand and returned by getInstance; it stays null until a
     * start command with a non-null intent has run.
     */
    public static MainService instance = null;
    /**
     * Partial wake lock created in onCreate; it is acquired only through setSystemSleepDisabled
     * and released there or in onDestroy when held.
     */
    public PowerManager.WakeLock wakeLock; //电源锁
    /**
     * One int array of device ids per entry of serialList, at the same index; initPorts pairs the
     * two lists by position.
     */
    public List<int[]> deviceConfigs = new ArrayList<>(); // 保存端口配置数组
    /**
     * Port codes from the start intent or setDeviceConfig; initPorts reads the low four bits of
     * each code as the port type.
     */
    public List<Integer> serialList = new ArrayList<>(); // 保存当前有数据的端口列表
    public Handler handler = null; // 消息处理器
    /**
     * Maps each configured device id to the port that serves it; initPorts fills it and
     * startFirmwareUpdate reads it.
     */
    public HashMap<Integer, BasePort> devicePorts = new HashMap<>(); // 设备ID-端口,结构
    /**
     * Maps a channel number to its port as assigned in initPorts: 0 CanPort or SocketCanPort, 1 to
     * 4 the RS485 ports, 5 the BLE slave, 6 BleMasterPort, 9 DataBasePort, 11 ScreenPort.
     */
    public HashMap<Integer, BasePort> channelPorts = new HashMap<>(); // 子端口, 结构
    /**
     * Device id to device object; the CAN ports receive this same map object as their devices
     * field, so clearing it in releaseAll also empties what those ports see.
     */
    public HashMap<Integer, BaseDevice> portMap = new HashMap<>(); // portGroup(Key:设备ID)-设备对象, 结构
    public LocalBinder binder = new LocalBinder();
    /**
     * Value returned by getActiveChannelId; only setMode changes it.
     */
    public int mode;
    public HandleThread handleThread;
    public String touchDeviceName; // 触摸屏设备名称
    /**
     * Devices keyed by a short id; setMAC uses key -1 and setDeviceOutput uses key -32765.
     */
    public HashMap<Short, BaseDevice> shortPortMap = new HashMap<>(); // portGroup(Key:Short)-设备对象, 结构
    public HashMap<Integer, Integer> deviceIdMap = new HashMap<>();
    public HashMap<Integer, Integer> deviceIdCountMap = new HashMap<>();
    public HashMap<Integer, Integer> deviceTimeMap = new HashMap<>();
    /**
     * Shared read position for the recursion in buildIdMap; the method starts from its current
     * value, so callers must reset it before a new pass.
     */
    public int cursorIndex = 0;
    public List<Integer> whiteListIds = new ArrayList<>();
    public List<Integer> pushIds = new ArrayList<>();
    /**
     * Per-device lists of allowed short ids; null means no whitelist has been set, and both
     * onStartCommand and setDeviceConfig reset it to null.
     */
    public HashMap<Integer, List<Short>> whiteList = null;
    public ScreenReceiver screenReceiver;
    /**
     * Client callback for key, media, progress, data and event notifications; every use checks it
     * for null first.
     */
    public MediaCallback callback = null;

    static {
        // Loads the native library behind isTouchScreen; if it is missing the class fails to
        // initialise.
        System.loadLibrary("serial_port");
    }

    public void setCallback(MediaCallback _callback) {
        // A null argument is ignored, so once a callback is set it cannot be cleared through this
        // method.
        if (_callback == null) return;
        this.callback = _callback;
    }

    public static MainService getInstance() {
        return instance;
    }

    public int getActiveChannelId() {
        return mode;
    }

    public HashMap<Integer, BaseDevice> getPortMap() {
        return portMap;
    }

    public HashMap<Integer, BasePort> getDevicePorts() {
        return devicePorts;
    }

    public List<Integer> getPushIds() {
        return pushIds;
    }

    public List<Integer> getWhiteListIds() {
        return whiteListIds;
    }

    public HashMap<Integer, BasePort> getChannelPorts() {
        return channelPorts;
    }

    public HashMap<Short, BaseDevice> getShortPortMap() {
        return shortPortMap;
    }

    public HashMap<Integer, Integer> getDeviceIdMap() {
        return deviceIdMap;
    }

    public HashMap<Integer, Integer> getDeviceIdCountMap() {
        return deviceIdCountMap;
    }

    public HashMap<Integer, Integer> getDeviceTimeMap() {
        return deviceTimeMap;
    }

    public HashMap<Integer, List<Short>> getWhiteList() {
        return whiteList;
    }

    /**
     * 获取中间层内部版本号
     */
    public String getVersion() {
        return "mid_v1.130_20240603";
    }

    /**
     * 检测触摸屏
     */
    public native int isTouchScreen(String devicePath);

    /**
     * Service初始化
     */
    @Override
    public void onCreate() {
        super.onCreate();
        int logCount = LogUtil.logCount;
        // Creates the partial wake lock without acquiring it; setSystemSleepDisabled decides when
        // it is held.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
    }

    /**
     * 绑定
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * 初始化参数
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service with no pending
        // intent; returning here keeps the service alive without touching the current
        // configuration.
        if (intent == null) return START_STICKY;
        // Set before HandleThread starts, so its handler always finds the service. It stays set
        // even when setup throws.
        instance = this;
        try {
            // Runs sync through FileUtil before setup; its result is ignored.
            FileUtil.runCommand(new String[]{"sync"});
            int buildVer = Build.VERSION.SDK_INT;
            LogUtil.logInfo("MainService", "buildVer:" + buildVer);
            // API level 25 selects platform 0 and every other level platform 1. This flag later
            // picks sysfs paths, port classes, and shell-versus-API branches throughout the class.
            if (buildVer == 25) {
                GlobalState.state = 0;
            } else {
                GlobalState.state = 1;
            }
            // May throw. Any exception skips the rest of this setup and is only logged below, but
            // the crash handler is still installed afterwards.
            registerReceivers();
            // Double-checked creation, so concurrent starts build a single shared
            // PeripheralManager.
            if (PeripheralManager.mInstance == null) {
                synchronized (PeripheralManager.class) {
                    if (PeripheralManager.mInstance == null) {
                        PeripheralManager.mInstance = new PeripheralManager();
                    }
                }
            }
            PeripheralManager pm = PeripheralManager.mInstance;
            List<InputDevice> peripherals = pm.devices;
            String name = "";
            // Takes the handler string of the first input device named gt9xxnew_ts. ScreenReceiver
            // needs a non-empty name to start touch listening, so with no such device
            // touchDeviceName stays an empty string.
            if (peripherals != null && !peripherals.isEmpty()) {
                for (int i = 0; i < pm.devices.size(); i++) {
                    InputDevice item = pm.devices.get(i);
                    if ("gt9xxnew_ts".equals(item.name)) {
                        name = item.handlers;
                        break;
                    }
                }
            }
            touchDeviceName = name;

            // The configuration is replaced only when the intent carries serList; otherwise the
            // previous ports stay as they are.
            ArrayList<Integer> _tempSerList = intent.getIntegerArrayListExtra("serList");
            if (_tempSerList != null) {
                whiteList = null;
                deviceConfigs.clear();
                serialList.clear();
                // The list from the intent replaces serialList rather than being copied into it.
                serialList = _tempSerList;
                for (int i = 0; i < serialList.size(); i++) {
                    // Port 0 gets two fixed ids in front of its own. Example: devList0 = [0x8003]
                    // becomes [0xFFFF00, 0x4700, 0x8003].
                    if (serialList.get(i) == 0) {
                        int[] _temp = intent.getIntArrayExtra("devList" + serialList.get(i));
                        int[] _tagB = new int[_temp.length + 2];
                        _tagB[0] = 0xFFFF00;
                        _tagB[1] = 0x00004700;
                        System.arraycopy(_temp, 0, _tagB, 2, _temp.length);
                        deviceConfigs.add(_tagB);
                    } else {
                        // Other ports use the array from the extra named devList plus the port
                        // code; for example, code 5 reads devList5.
                        deviceConfigs.add(intent.getIntArrayExtra("devList" + serialList.get(i)));
                    }
                }
                setSysType(intent.getIntExtra("sysType", 0));
                LogUtil.logInfo("MainService", "onStartCommand-系统类型:" + ProtocolConstants.sysType);
                LogUtil.logInfo("MainService", "onStartCommand-中间层内部版本号:" + getVersion());
                // The first configuration starts HandleThread, which sends message 1 to its new
                // handler. Later configurations drop pending messages and resend message 1 to that
                // same handler.
                if (handleThread == null) {
                    handleThread = new HandleThread();
                    handleThread.setName("HandleThread");
                    handleThread.start();
                } else {
                    // handler is null until HandleThread has created it, so a reconfiguration that
                    // arrives that early sends nothing here.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("onStartCommand-Exception:"), "MainService");
        }
        // Installs the crash handler as the process-wide default on every start, replacing any
        // previous default.
        CrashHandler crashHandler = CrashHandler.instance;
        Context _context = getApplicationContext();
        Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        try {
            // Only checks that the external log directory resolves; the path is not used further.
            String logPath = _context.getExternalFilesDir("log").getPath();
        } catch (Exception e) {
            // 日志目录不可用时忽略
        }
        // START_REDELIVER_INTENT makes the system restart the service with this same intent if it
        // is killed, so the port configuration is rebuilt from it.
        return START_REDELIVER_INTENT;
    }

    /**
     * 释放资源
     */
    @Override
    public void onDestroy() {
        // 取消注册广播
        MediaManager mediaManager = MediaManager.getInstance();
        // Unregisters through the context each manager was registered with in registerReceivers,
        // then nulls the receiver so a later registerReceivers registers a fresh one.
        MediaManager.MediaStatusReceiver mediaReceiver = mediaManager.receiver;
        if (mediaReceiver != null) {
            mediaManager.context.unregisterReceiver(mediaReceiver);
            mediaManager.receiver = null;
        }

        KeyManager keyManager = KeyManager.getInstance();
        KeyManager.KeyPressReceiver keyReceiver = keyManager.receiver;
        if (keyReceiver != null) {
            keyManager.context.unregisterReceiver(keyReceiver);
            keyManager.receiver = null;
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // 清理消息
        if (handler != null) {
            // Drops queued messages and quits the looper, which ends Looper.loop in HandleThread
            // and lets that thread finish.
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
            handler = null;
        }
        // 释放唤醒锁
        if (wakeLock != null) {
            // Releases only when held, because releasing a wake lock that is not held throws.
            if (wakeLock.isHeld()) {
                int logCount = LogUtil.logCount;
                wakeLock.release();
            }
        }
        // 打印Service销毁日志
        LogUtil.logInfo("MainService", "onDestroy");
        super.onDestroy();
    }

    /**
     * 清空白名单
     */
    public void clearWhiteList() {
        whiteList.clear();
    }

    /**
     * 设置设备配置
     */
    public void setDeviceConfig(HashMap<Integer, List<Integer>> portGroup) {
        // Same reset as onStartCommand: the whitelist is dropped and both lists are rebuilt in the
        // key order of the portGroup HashMap, keeping serialList and deviceConfigs aligned by
        // index.
        whiteList = null;
        deviceConfigs.clear();
        serialList.clear();

        for (Integer item : portGroup.keySet()) {
            serialList.add(item);
            List<Integer> _tempConfig = portGroup.get(item);
            // For port 0 the two fixed ids are appended to the caller's list when absent, so the
            // list passed in is changed. Example: [0x8003] becomes [0x8003, 0xFFFF00, 0x4700].
            if (item == 0) {
                if (!_tempConfig.contains(0xFFFF00)) {
                    _tempConfig.add(0xFFFF00);
                }
                if (!_tempConfig.contains(0x00004700)) {
                    _tempConfig.add(0X00004700);
                }
            }
            // Unboxes into an int array because deviceConfigs holds int arrays, the same form
            // onStartCommand stores.
            int[] _target = new int[_tempConfig.size()];
            for (int i = 0; i < _tempConfig.size(); i++) {
                _target[i] = _tempConfig.get(i);
            }
            deviceConfigs.add(_target);
        }
        LogUtil.logInfo("MainService",
                MessageBuilder.create("setDeviceConfig-中间层内部版本号:").append(getVersion()).toString());
        // Starts the thread or resends message 1 exactly as onStartCommand does.
        if (handleThread == null) {
            handleThread = new MainService.HandleThread();
            handleThread.setName("HandleThread");
            handleThread.start();
        } else {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * 设置模式
     */
    public void setMode(int _mode) {
        mode = _mode;
    }

    /**
     * 设置推送ID
     */
    public void setPushIds(List<Integer> _pushIds) {
        // Copies the caller's ids, so later changes to the argument do not reach pushIds; a null
        // list throws from addAll.
        pushIds.clear();
        pushIds.addAll(_pushIds);
    }

    /**
     * 设置白名单ID
     */
    public void setWhiteListIds(List<Integer> _whiteListIds) {
        whiteListIds.clear();
        whiteListIds.addAll(_whiteListIds);
    }

    /**
     * 设置系统类型
     *
     * @param _sysType 系统类型
     */
    public void setSysType(int _sysType) {
        // Stored in the static ProtocolConstants field, so every user of that class sees the new
        // type.
        ProtocolConstants.sysType = _sysType;
        LogUtil.logInfo("MainService", "setSysType-系统类型:" + _sysType);
    }


    /**
     * 注册广播
     */
    public final void registerReceivers() throws Exception {
        // Unregisters the previous screen receiver first, so repeated starts do not leave
        // duplicate registrations.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        screenReceiver = new ScreenReceiver();
        IntentFilter screenReceiverFilter = new IntentFilter();
        screenReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenReceiverFilter);

        // The listener reads the callback field at key time, so a callback set after registration
        // is still reached.
        KeyManager.getInstance().listener = new KeyManager.KeyListener() {
            @Override
            public void onKeyAction(int keyCode) {
                if (callback != null) {
                    callback.onKeyAction(keyCode);
                }
            }
        };
        KeyManager keyManager = KeyManager.getInstance();
        // The old key receiver is unregistered only when it was registered with this service.
        if (keyManager.receiver != null && keyManager.context == this) {
            unregisterReceiver(keyManager.receiver);
        }
        keyManager.context = this;
        keyManager.receiver = keyManager.new KeyPressReceiver();
        IntentFilter keyFilter = new IntentFilter();
        keyFilter.addAction("action.CUSTOM_POWER_OFF_BOX");
        keyFilter.addAction("action.CUSTOM_KEY_HANDLER");
        registerReceiver(keyManager.receiver, keyFilter);

        MediaManager.getInstance().listener = new MediaManager.MediaListener() {
            @Override
            public void onMediaStateChanged(int state, String path, int code) {
                if (callback != null) {
                    callback.onMediaStateChanged(state, path, code);
                }
            }
        };
        // The context is set before the receiver check, so both the registration below and
        // onDestroy use this service.
        MediaManager.getInstance().context = this;
        MediaManager mediaManager = MediaManager.getInstance();
        if (mediaManager.listener == null) {
            throw new Exception("未设置监听");
        }
        // The media receiver is registered only once; later calls keep the existing receiver and
        // only replace the listener.
        if (mediaManager.receiver == null) {
            mediaManager.receiver = mediaManager.new MediaStatusReceiver();
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.setPriority(200);
            mediaFilter.addAction("android.intent.action.MEDIA_EJECT");
            mediaFilter.addAction("android.intent.action.MEDIA_REMOVED");
            mediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            mediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            mediaFilter.addAction("android.intent.action.MEDIA_CHECKING");
            mediaFilter.addAction("android.intent.action.MEDIA_NOFS");
            mediaFilter.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
            mediaFilter.addAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaFilter.addAction("android.intent.action.MEDIA_SHARED");
            mediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTABLE");
            mediaFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
            mediaFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
            // Media broadcasts carry a file URI, so without the file scheme the filter would match
            // none of them.
            mediaFilter.addDataScheme("file");
            mediaManager.context.registerReceiver(mediaManager.receiver, mediaFilter);
        }
    }

    /**
     * 获取系统版本
     */
    public String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取产品名称
     */
    public String getProductName() {
        return android.os.Build.PRODUCT;
    }

    /**
     * 获取系统亮度
     */
    public int getSystemBrightness() { // [0,255]
        try {
            // Returns the stored brightness; a missing setting or any other failure is logged and
            // yields 0.
            return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.logError("MainService",
                    MessageBuilder.create("getSystemBrightness-SettingNotFoundException:").append(e.getMessage()).toString());
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("getSystemBrightness-Exception:"), "MainService");
        }
        return 0;
    }

    /**
     * 获取屏幕亮度模式
     */
    public int getSystemBrightnessMode() {
        try {
            return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.logError("MainService",
                    MessageBuilder.create("getSystemBrightnessMode-SettingNotFoundException:").append(e.getMessage()).toString());
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("getSystemBrightnessMode-Exception:"), "MainService");
        }
        return 0;
    }

    /**
     * 设置亮度
     *
     * @param brightness [0,255]
     */
    public boolean setBrightness(int brightness) {
        try {
            // Switches to manual mode first so automatic mode does not override the written value;
            // the result of that switch is ignored.
            setBrightnessMode(0);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("settingBrightness-Exception:"), "MainService");
            return false;
        }
    }

    /**
     * 设置亮度模式
     *
     * @param mode 0:手动 1:自动
     */
    public boolean setBrightnessMode(int mode) {
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("settingBrightnessMode-Exception:"), "MainService");
            return false;
        }
    }

    /**
     * 设置系统时间
     *
     * @param millis 毫秒时间戳
     */
    public boolean setSystemTime(long millis) {
        boolean result;
        try {
            // Setting the wall clock needs system privileges; a refusal comes back as false and an
            // exception is logged and also gives false.
            result = SystemClock.setCurrentTimeMillis(millis);
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("settingScreenTime-Exception:"), "MainService");
            result = false;
        }
        return result;
    }

    /**
     * 获取电池电量
     *
     * @return 百分比 [0,100]
     */
    public int getBatteryLevel() {
        BatteryManager manager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY reports the remaining charge as a percentage.
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * 禁止系统休眠：持有或释放电源锁
     *
     * @param disable true:禁止休眠
     */
    public void setSystemSleepDisabled(boolean disable) {
        // Acquires or releases only on a change of state, so repeated calls with the same flag do
        // nothing; onCreate must have created wakeLock.
        if (disable && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!disable && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * 设置设备Mac地址，存入系统表的283号字段（蓝牙从机Mac）
     *
     * @param mac 12位十六进制字符串
     */
    public void setMAC(String mac) {
        // Writes the bytes from ByteUtils.hexToBytes(mac) as field 283 under 0xFFFF00 on the
        // device at short key -1; nothing happens when no such device is registered.
        BaseDevice port = shortPortMap.get((short) -1);
        if (port != null) {
            port.setData(0xFFFF00, 283, ByteUtils.hexToBytes(mac));
        }
    }

    /**
     * 获取电池信息
     */
    public String getBatteryInfo() {
        // The sysfs root can be overridden by the mid.sysfs system property. The result is the
        // text between the first and second colon of the first line, so "level:85" gives "85"; a
        // line without a colon gives "".
        String batteryInfo = FileUtil.readFile(System.getProperty("mid.sysfs", "/sys") + "/class/rtc/rtc0/battery");
        String[] split = batteryInfo.split("\n");
        if (split != null && split.length >= 1) {
            String[] split1 = split[0].split(":");
            if (split1 != null && split1.length >= 2) {
                return split1[1];
            }
        }
        return "";
    }

    /**
     * 重启
     *
     * @param seleted false:正常重启 true:进入Recovery模式
     */
    public boolean reboot(boolean seleted) {
        // true adds the recovery argument to the reboot command.
        String[] command = seleted ? new String[]{"reboot", "recovery"} : new String[]{"reboot"};
        return FileUtil.runCommand(command);
    }

    /**
     * 关机
     */
    public boolean shutdown() {
        // reboot -p powers off instead of restarting.
        return FileUtil.runCommand(new String[]{"reboot", "-p"});
    }

    /**
     * 执行命令
     *
     * @param cmds 命令列表
     */
    public final String execCommand(String[] cmds) {
        String result = "";
        // Starts the command without a shell, so arguments pass as they are and no pipes or
        // wildcards are expanded.
        ProcessBuilder process = new ProcessBuilder(cmds);
        Process pro = null;
        InputStream in = null;
        try {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                pro = process.start();
                in = pro.getInputStream();
                int length = 0;
                // Reads standard output one byte at a time until end of stream, so the call blocks
                // until the process closes its output; standard error is not read.
                while ((length = in.read()) != -1) {
                    baos.write(length);
                }

                byte[] bytes = baos.toByteArray();
                // Decodes the collected bytes as UTF-8; on any exception the method returns the
                // empty string it started with.
                result = new String(bytes, "Utf-8");
                baos.close();
            } catch (IOException e) {
                LogUtil.logError("MainService", "getModuleInfo-IOException:" + e.getMessage());
            }
        } catch (Exception e) {
            LogUtil.logError("MainService", "getModuleInfo-Exception:" + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ErrorLogger.logError(e, MessageBuilder.create("getModuleInfo-IOException:"), "MainService");
                }
            }
            // Destroys the process in every case so it does not outlive the call.
            if (pro != null) {
                pro.destroy();
            }
        }
        return result;
    }

    /**
     * 获取当前运行内存
     *
     * @param packageName 包名
     */
    public int getMemoryTotal(String packageName) {
        try {
            String[] cmds = new String[]{"dumpsys", "meminfo", packageName};
            // Finds the first line containing TOTAL and parses its third whitespace token.
            // Example: "   TOTAL   51234" splits into ["", "TOTAL", "51234"] because of the
            // leading spaces, giving 51234. No match or a parse failure gives -1.
            String[] result = execCommand(cmds).split("\n");
            if (result == null) {
                return -1;
            }
            for (int i = 0; i < result.length; i++) {
                if (result[i].contains("TOTAL")) {
                    String[] s = result[i].split("\\s+");
                    return Integer.parseInt(s[2]);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("getMemory-Exception:"), "MainService");
        }
        return -1;
    }

    /**
     * 获取CPU使用率
     *
     * @param packageName 包名
     */
    public HashMap<String, String> getCpuProcess(String packageName) {
        HashMap<String, String> cpuProcess = new HashMap<>();
        try {
            // Runs top once with -H and -m 100 and scans its text output line by line.
            String[] cmds = new String[]{"top", "-H", "-n", "1", "-m", "100"};
            String[] result = execCommand(cmds).split("\n");
            if (result == null) {
                return cpuProcess;
            }
            for (int i = 0; i < result.length; i++) {
                // Only lines whose last token equals packageName count. The key joins tokens from
                // index 10 up to the last one, each followed by a space, and the value is token 5;
                // a later line with the same key replaces an earlier one.
                if (result[i].contains(packageName)) {
                    String[] _info = result[i].split("\\s+");
                    StringBuilder _name = new StringBuilder();
                    if (_info[_info.length - 1].equals(packageName)) {
                        for (int j = 10; j < _info.length - 1; j++) {
                            _name.append(_info[j] + " ");
                        }
                        cpuProcess.put(_name.toString(), _info[5]);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("getCpuProcess-Exception:"), "MainService");
        }
        return cpuProcess;
    }

    /**
     * 获取Kernel版本
     */
    public String getKernelVersion() {
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            LogUtil.logError("VersionUtil",
                    MessageBuilder.create("getKernelVersion-FileNotFoundException:").append(e.getMessage()).toString());
            return "";
        }
        // Reads /proc/version and concatenates all lines without separators.
        BufferedReader buffered = new BufferedReader(new InputStreamReader(in), 8 * 1024);
        StringBuilder strBuilder = new StringBuilder();
        String str = null;
        try {
            while ((str = buffered.readLine()) != null) {
                strBuilder.append(str);
            }
        } catch (IOException e) {
            LogUtil.logError("VersionUtil", "getKernelVersion-IOException:" + e.getMessage());
        } finally {
            try {
                buffered.close();
                in.close();
            } catch (IOException e) {
                ErrorLogger.logError(e, MessageBuilder.create("getKernelVersion-IOException:"), "VersionUtil");
            }
        }
        String _version = "";
        try {
            String keyWord = "version ";
            if (!strBuilder.toString().equals("")) {
                // Takes the text after the first "version " up to the next space. Example: "Linux
                // version 4.9.118 (build@host)" gives "4.9.118".
                String rest = strBuilder.substring(strBuilder.indexOf(keyWord) + keyWord.length());
                _version = rest.substring(0, rest.indexOf(" "));
            }
        } catch (IndexOutOfBoundsException e) {
            LogUtil.logError("VersionUtil",
                    MessageBuilder.create("getKernelVersion-IndexOutOfBoundsException:").append(e.getMessage()).toString());
        }
        return _version;
    }

    /**
     * 判断应用是否存活
     *
     * @param packageName 包名
     */
    public boolean isApplicationLive(String packageName) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Compares process names, which equal the package name for an app's main process; a
            // process named with a suffix such as :remote does not match.
            List<ActivityManager.RunningAppProcessInfo> runningList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningList) {
                if (processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("isApplicationLive-Exception:"), "MainService");
        }
        return false;
    }

    /**
     * 获取输入法列表
     */
    public String[] getInputMethodList2() {
        String[] result = null;
        // Platform 0 splits the shell output of ime list -s into lines; platform 1 asks
        // InputMethodManager for the ids. Any other platform value returns null.
        switch (GlobalState.state) {
            case 0: {
                try {
                    String[] cmds = new String[]{"ime", "list", "-s"};
                    String resultInput = execCommand(cmds);
                    result = resultInput.split("\n");
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("getInputList-Exception:"), "MainService");
                }
                break;
            }
            case 1: {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> inputMethodList = imm.getInputMethodList();
                result = new String[inputMethodList.size()];
                for (int i = 0; i < inputMethodList.size(); i++) {
                    result[i] = inputMethodList.get(i).getId();
                }
                break;
            }
        }
        return result;
    }

    /**
     * 获取当前设置的输入法
     */
    public String getDefaultInputMethodPkgName() {
        try {
            // The setting holds "package/class", so the part before the first slash is the
            // package; "com.example.ime/.Service" gives "com.example.ime". A null value or a
            // failed lookup is logged and yields "".
            String _inputCls = Settings.Secure.getString(getContentResolver(), "default_input_method");
            LogUtil.logInfo("MainService", "getDefaultInputMethodPkgName-mDefaultInputMethodCls:" + _inputCls);
            if (!_inputCls.isEmpty()) {
                return _inputCls.split("/")[0];
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("getDefaultInputMethodPkgName-Exception:"), "MainService");
        }
        return "";
    }

    /**
     * 设置默认的输入法
     *
     * @param defIme 输入法
     */
    public boolean setDefaultInputMethod(String defIme) {
        // Platform 0 uses the ime shell command and platform 1 writes the secure setting directly;
        // other platform values return false.
        switch (GlobalState.state) {
            case 0:
                String[] cmds = new String[]{"ime", "set", defIme};
                return FileUtil.runCommand(cmds);
            case 1:
                return Settings.Secure.putString(getContentResolver(), "default_input_method", defIme);
        }
        return false;
    }

    /**
     * 判断PA12是否为高电平
     */
    public boolean isPa12High() {
        switch (GlobalState.state) {
            case 0: {
                return false;
            }
            case 1: {
                // Only platform 1 reads the PA12 pin; the text read is compared with "1" exactly
                // as it comes back.
                String PA12_DATA = FileUtil.readFile(System.getProperty("mid.sysfs", "/sys") + "/class/gpio_sw/PA12/data");
                return PA12_DATA.equals("1");
            }
        }
        return false;
    }

    /**
     * 设置IO电平
     *
     * @param status true:高电平 false:低电平
     */
    public boolean setGpioState(boolean status) {
        // "1" when status is true, else "0"; only platform 1 writes the pin and every other
        // platform returns false.
        String LOW = status ? "1" : "0";
        switch (GlobalState.state) {
            case 0:
                return false;
            case 1:
                return FileUtil.writeFile(System.getProperty("mid.sysfs", "/sys") + "/class/gpio_sw/PA12/data", LOW);
        }
        return false;
    }

    /**
     * 查询数据库状态
     */
    public int getDatabaseStatus() {
        // Returns -1 without a database port, 0 without a database object, and otherwise that
        // database's own status value.
        DataBasePort port = (DataBasePort) channelPorts.get(0x09);
        if (port == null) {
            return -1;
        }
        return port.database == null ? 0 : port.database.status;
    }

    /**
     * 电源键操作
     */
    public boolean simulatePowerKey() {
        // 26 is the power key code in Android's KeyEvent constants, sent through the input shell
        // command.
        String[] strArr = new String[]{"input", "keyevent", "26"};
        return FileUtil.runCommand(strArr);
    }

    /**
     * 媒体设备自动运行
     *
     * @param status 是否开启
     */
    public boolean setMediaScan(boolean status) {
        // Writes the tbb.mediascan property through setSystemProperty; false means the reflective
        // call failed.
        return setSystemProperty("tbb.mediascan", status ? "true" : "false");
    }

    /**
     * 设置下拉界面
     *
     * @param status 是否开启
     */
    public boolean setTransientBars(boolean status) {
        return setSystemProperty("tbb.request_transient_bars", status ? "true" : "false");
    }

    /**
     * 沉浸模式：隐藏状态栏和导航栏
     *
     * @param enable 是否开启
     */
    public boolean setImmersiveMode(boolean enable) {
        try {
            // policy_control set to immersive.full=* hides both system bars for all apps, and
            // writing null clears the policy. setStatusBarHidden writes the same key, so whichever
            // is called last wins.
            return Settings.Global.putString(getContentResolver(), "policy_control", enable ? "immersive.full=*" : null);
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("setImmersiveMode-Exception:"), "MainService");
            return false;
        }
    }

    /**
     * 隐藏状态栏
     *
     * @param hidden 是否隐藏
     */
    public boolean setStatusBarHidden(boolean hidden) {
        try {
            return Settings.Global.putString(getContentResolver(), "policy_control", hidden ? "immersive.status=*" : null);
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("setStatusBarHidden-Exception:"), "MainService");
            return false;
        }
    }

    /**
     * 电源键按下
     *
     * @param status 是否开启
     */
    public boolean setPowerKeyClick(boolean status) {
        // The property is written inverted: status true stores "false" and status false stores
        // "true". setShowPowerOffBox and setPowerKeyLongPress follow the same inversion.
        return setSystemProperty("tbb.handle_powerkey_click", status ? "false" : "true");
    }

    /**
     * 关机长按
     *
     * @param status 是否开启
     */
    public boolean setShowPowerOffBox(boolean status) {
        return setSystemProperty("config.show_power_off_box", status ? "false" : "true");
    }

    /**
     * 电源键长按
     *
     * @param status 是否开启
     */
    public boolean setPowerKeyLongPress(boolean status) {
        return setSystemProperty("tbb.handle_powerkey_lpress", status ? "false" : "true");
    }

    /**
     * 设置系统属性
     *
     * @param key 键
     * @param val 值
     */
    public final boolean setSystemProperty(String key, String val) {
        boolean result = true;
        try {
            // SystemProperties.set is a hidden platform API, so it is reached by reflection. Any
            // failure, including a refused write raised through invoke, is logged and returns
            // false.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("set", new Class[]{String.class, String.class});
            method.invoke(null, new Object[]{key, val});
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("setSystemProperties-Exception:"), "MainService");
            result = false;
        }
        return result;
    }

    /**
     * 释放所有端口和设备
     */
    public final void releaseAll() {
        // Resets the counter and buffer held by LogUtil before tearing down ports.
        LogUtil.logCount = 0;
        LogUtil.logs.clear();
        for (Map.Entry<Integer, BasePort> map : channelPorts.entrySet()) {
            map.getValue().open();
        }
        // Releases every device in shortPortMap, then empties the item registry and the three
        // device maps. portMap is the same object the CAN ports hold, so they see the empty map
        // too.
        for (Map.Entry<Short, BaseDevice> map : shortPortMap.entrySet()) {
            map.getValue().release();
        }
        if (ItemRegistry.getInstance() != null) {
            ItemRegistry.getInstance().items.clear();
        }
        channelPorts.clear();
        shortPortMap.clear();
        portMap.clear();
    }

    /**
     * 设置电源按键状态
     *
     * @param status 状态
     */
    public boolean setPowerGpio(boolean status) {
        // "1" for true. Platform 0 drives the PM26 pin and platform 1 the PA12 pin, the same pin
        // setGpioState uses; other platforms return false.
        String LOW = status ? "1" : "0";
        String gpio;
        switch (GlobalState.state) {
            case 0:
                gpio = System.getProperty("mid.sysfs", "/sys") + "/class/gpio_sw/PM26/data";
                break;
            case 1:
                gpio = System.getProperty("mid.sysfs", "/sys") + "/class/gpio_sw/PA12/data";
                break;
            default:
                return false;
        }
        return FileUtil.writeFile(gpio, LOW);
    }

    /**
     * 查询电源按键状态
     */
    public boolean isGpioHigh() {
        // Reads the same pin that setPowerGpio writes for the current platform; other platform
        // values return false.
        switch (GlobalState.state) {
            case 0: {
                String powerInfo = FileUtil.readFile(System.getProperty("mid.sysfs", "/sys") + "/class/gpio_sw/PM26/data");
                return powerInfo.equals("1");
            }
            case 1: {
                String powerInfo = FileUtil.readFile(System.getProperty("mid.sysfs", "/sys") + "/class/gpio_sw/PA12/data");
                return powerInfo.equals("1");
            }
        }
        return false;
    }

    /**
     * 设置背光
     *
     * @param status true:打开背光 false:关闭背光
     */
    public boolean setLcdBacklight(boolean status) {
        // Writes "1" or "0" to the display's lcdbl attribute under the sysfs root;
        // isLcdBacklightOn reads the same file back.
        return FileUtil.writeFile(System.getProperty("mid.sysfs", "/sys") + "/class/disp/disp/attr/lcdbl", status ? "1" : "0");
    }

    /**
     * 查询背光
     */
    public boolean isLcdBacklightOn() {
        String powerInfo = FileUtil.readFile(System.getProperty("mid.sysfs", "/sys") + "/class/disp/disp/attr/lcdbl");
        return powerInfo.equals("1");
    }

    /**
     * 获取外部存储列表
     */
    public List<String> getExternalStorageList() {
        List<String> sdType = new ArrayList<>();
        // The storage root defaults to /storage and can be overridden by the mid.storage.root
        // system property.
        File rootStorage = new File(System.getProperty("mid.storage.root", "/storage"));
        if (!rootStorage.exists()) {
            LogUtil.logInfo("MainService", "externalStorageList-文件夹不存在");
            return sdType;
        }
        File[] tempList = rootStorage.listFiles();
        for (File file : tempList) {
            // Unreadable entries are skipped; readable entries other than sdcard and self are
            // returned as full paths.
            if (file.canRead()) {
                // 排除内部存储分区
                if (!file.getName().equals("sdcard") && !file.getName().equals("self")) {
                    sdType.add(file.getPath());
                    LogUtil.logInfo("MainService", "externalStorageList-存在外部存储分区:" + file.getPath());
                }
            }
        }
        return sdType;
    }

    /**
     * 移除多媒体设备
     *
     * @param uuid 多媒体设备路径
     */
    public boolean mediaSafeExit(String uuid) {
        try {
            // Looks up the volume MediaManager recorded for this path and unmounts it by its label
            // through the reflected StorageManager.unmount. A path MediaManager does not know
            // throws, which is logged and returns false.
            StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            Class<?> storageClass = Class.forName("android.os.storage.StorageManager");
            Method unmountMethod = storageClass.getMethod("unmount", String.class);
            LogUtil.logInfo("MainService", "mediaSafeExit-path:" + uuid);
            LogUtil.logInfo("MainService", "mediaSafeExit-mountId:" + MediaManager.getInstance().volumList.get(uuid).label);
            unmountMethod.invoke(sm, MediaManager.getInstance().volumList.get(uuid).label);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("mediaSafeExit-Exception:"), "MainService");
        }
        return false;
    }

    /**
     * 设为Launcher默认应用
     *
     * @param defPackageName 包名
     */
    public boolean setDefaultLauncher(String defPackageName) {
        if (TextUtils.isEmpty(defPackageName)) {
            LogUtil.logInfo("MainService", "setDefaultLauncher-Context is Null or defPackageName is Null");
            return false;
        }
        IntentFilter filter = null;
        try {
            filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ComponentName[] set = null;
            int defaultMatch = 0;
            // Resolves the package's launch intent, collects every activity matching it, and
            // passes the highest match value and the intent's resolved activity to
            // addPreferredActivity for a HOME filter. A SecurityException is logged and returns
            // false.
            Intent intent = getPackageManager().getLaunchIntentForPackage(defPackageName);
            List<ResolveInfo> resolves = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            final int size = resolves.size();
            set = new ComponentName[size];
            for (int i = 0; i < size; i++) {
                ResolveInfo res = resolves.get(i);
                set[i] = new ComponentName(res.activityInfo.packageName, res.activityInfo.name);
                if (res.match > defaultMatch) {
                    defaultMatch = res.match;
                }
            }
            getPackageManager().addPreferredActivity(filter, defaultMatch, set, intent.resolveActivity(getPackageManager()));
            return true;
        } catch (SecurityException e) {
            LogUtil.logError("MainService",
                    MessageBuilder.create("setDefaultLauncher-SecurityException:").append(e.getMessage()).toString());
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("setDefaultLauncher-Exception:"), "MainService");
        }
        return false;
    }

    /**
     * 安装大包
     *
     * @param file 大包文件
     */
    public boolean installLargePack(File file) {
        // Delegates to LargePackManager.upgradeFromOta with false as its first argument and
        // returns its result.
        return LargePackManager.getInstance().upgradeFromOta(false, file);
    }

    /**
     * 获取指定路径文件的内容
     *
     * @param dirPath 文件夹路径
     * @param type    类型
     */
    public List<String> getFilepathList(String dirPath, String type) {
        List<String> list = new ArrayList<>();
        File file = new File(dirPath);
        if (!file.exists()) {
            LogUtil.logInfo("MainService", "getFilepathList-文件夹不存在");
            return list;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File file1 : files) {
                // Entries whose length is exactly 4096 bytes are skipped. The lowercased name must
                // end with type, so type must be lowercase to match, and dirPath needs a trailing
                // separator because paths are joined by concatenation. Example: "/a/", "B.MP4",
                // "mp4" gives "/a/B.MP4".
                if (file1.length() != 4096) {
                    String name = file1.getName();
                    String suffix = name.toLowerCase();
                    if (!suffix.endsWith(type)) {
                        continue;
                    }
                    list.add(dirPath + name);
                }
            }
        }
        return list;
    }

    /**
     * 判断文件是否存在
     *
     * @param filepath 文件路径
     */
    public boolean checkFile(String filepath) {
        return new File(filepath).exists();
    }

    /**
     * 获取ZIP文件CRC32
     *
     * @param filepath 文件路径
     */
    public byte[] getZipFileCrc(String filepath) {
        try {
            File file = new File(filepath);
            if (!file.exists()) {
                LogUtil.logInfo("MainService", "getZipFileCrc-文件不存在");
                return null;
            }
            // Returns null when the file is missing or cannot be read as a zip; otherwise returns
            // four bytes.
            ZipFile zipFile = new ZipFile(file);
            List<FileHeader> entry = zipFile.getFileHeaders();
            byte[] tempCRC = new byte[entry.size() * 4];
            for (int i = 0; i < entry.size(); i++) {
                // Uses the CRC recorded in each entry header, so no entry is decompressed. Each
                // CRC fills the next 4 bytes in header order; 3 entries give a 12-byte buffer,
                // which is then hashed again with CRC32.
                byte[] _tempCRC = ByteUtils.intToBytes((int) entry.get(i).getCrc32());
                System.arraycopy(_tempCRC, 0, tempCRC, i * 4, 4);
            }
            CRC32 crc32 = new CRC32();
            crc32.update(tempCRC);
            long value = (long) crc32.getValue();
            tempCRC = ByteUtils.intToBytes((int) value);
            LogUtil.logInfo("MainService", "getZipFileCrc-crc32:" + ByteUtils.bytesToHex(tempCRC));
            return tempCRC;
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("getZipFileCrc-Exception:"), "MainService");
        }
        return null;
    }

    /**
     * 推送进度
     *
     * @param deviceHandle 推送的设备handle
     * @param fileType     文件类型
     * @param state        状态
     * @param errcode      文件操作错误码
     * @param progress     进度
     */
    public void pushProgress(int deviceHandle, byte fileType, int state, int errcode, int progress) {
        // Forwards progress to the callback first. When CommandPort holds 0x01 in the first byte
        // of field 0x011E under 0xFFFF00, any positive state other than 0x10 and 0x13 also reports
        // Update_Mid_Fail to LargePackManager.
        LogUtil.logInfo("MainService", "pushProgress-state:" + state + " pushProgress-errcode:" + errcode + " pushProgress-progress:" + progress);
        if (callback != null) {
            callback.onPushProgress(deviceHandle, fileType, state, errcode, progress);
        }
        if (CommandPort.getInstance(this.getBaseContext()) != null
                && CommandPort.getInstance(this.getBaseContext()).getData(0xFFFF00, 0x011E)[0] == 0x01) {
            if (state > 0 && state != 0x10 && state != 0x13) {
                LargePackManager.getInstance().reportStatus(LargePackManager.UpdateStatus.Update_Mid_Fail);
            }
        }
    }

    /**
     * 发送加密数据
     *
     * @param _target 0:回调 1:5号端口 0xFF:全部
     */
    public void sendSecureData(int _target, byte[] _data) {
        // Builds the packet with PacketBuilder given true and encodes it with the current time in
        // whole seconds. _target 0 goes to the callback, 1 to channel 5, 0xFF to both; other
        // values send nothing.
        PacketBuilder builder = new PacketBuilder(true, _data);
        byte[] result = builder.build().encode((int) (System.currentTimeMillis() / 1000L));
        if (callback != null && (_target == 0xFF || _target == 0)) {
            callback.onSendData(result);
        }
        if (_target == 0xFF || _target == 1) {
            BasePort netPort = channelPorts.get(5);
            // Channel 5 gets the packet through onReceive only while isLoggedIn is true; otherwise
            // it is dropped without notice.
            if (netPort != null && netPort.isLoggedIn()) {
                netPort.onReceive(result);
            }
        }
    }

    /**
     * 发送明文数据
     *
     * @param _target 0:回调 1:5号端口 0xFF:全部
     */
    public void sendPlainData(int _target, byte[] _data) {
        // Same routing as sendSecureData, but PacketBuilder is given false.
        PacketBuilder builder = new PacketBuilder(false, _data);
        byte[] result = builder.build().encode((int) (System.currentTimeMillis() / 1000L));
        if (callback != null && (_target == 0xFF || _target == 0)) {
            callback.onSendData(result);
        }
        if (_target == 0xFF || _target == 1) {
            BasePort netPort = channelPorts.get(5);
            if (netPort != null && netPort.isLoggedIn()) {
                netPort.onReceive(result);
            }
        }
    }

    /**
     * 发送原始数据
     *
     * @param _target 0:回调 1:5号端口
     */
    public void sendRawData(int _target, byte[] _data) {
        // Sends the bytes unchanged: target 0 to onRawData of the callback, 1 to channel 5 when
        // logged in. There is no combined target here, so 0xFF sends nothing.
        if (_target != 0) {
            if (_target == 1) {
                BasePort netPort = channelPorts.get(5);
                if (netPort != null && netPort.isLoggedIn()) {
                    netPort.onReceive(_data);
                }
            }
        } else {
            if (callback != null) {
                callback.onRawData(_data);
            }
        }
    }

    /**
     * 通知回调
     */
    public void notifyEvent(int event) {
        if (callback != null) {
            callback.onEvent(event);
        }
    }

    /**
     * 设置0x8003设备的输出
     */
    public void setDeviceOutput(int first, int second, boolean enable) {
        HashMap<Short, BaseDevice> map = getShortPortMap();
        // (short) -32765 is 0x8003 read as a signed short, the key of the device named in the
        // Javadoc.
        Short key = (short) -32765;
        if (map.containsKey(key)) {
            getShortPortMap().get(key).updateConnectState(first, second, enable);
        }
    }

    /**
     * 获取设备各字段的数据长度
     */
    public List<Integer> convertDeviceIds(int deviceId, List<Integer> propTagIds) {
        ArrayList<Integer> lengths = new ArrayList<>();
        for (int i = 0; i < propTagIds.size(); i++) {
            // Only the low 16 bits of each tag are passed, so 0x01020005 becomes 5. The result
            // holds one length per tag in the same order, and deviceId must be present in portMap.
            int tag = propTagIds.get(i) & 0xffff;
            lengths.add(portMap.get(deviceId).getDataLength(deviceId, tag));
        }
        return lengths;
    }

    /**
     * 根据ID数组建立ID映射，高8位为子项数量
     */
    public final void buildIdMap(HashMap<Integer, Integer> map, int[] ids, int count, int parentId) {
        // The top byte of an entry is its child count and the low 24 bits its id. Example with
        // cursorIndex 0 and parentId 0: [0x02000010, 0x11, 0x12, 0x20] maps 0x10 to 0x10, recurses
        // with count 2 to map 0x11 and 0x12 to 0x10, strips ids[0] to 0x10, then maps 0x20 to
        // 0x20.
        while (true) {
            int index = this.cursorIndex;
            // Reaching the end of the array ends every level of the recursion.
            if (index >= ids.length) {
                return;
            }
            // With a null map the loop only strips the top byte from each remaining entry.
            if (map != null) {
                // The shift is signed, so a count byte of 0x80 or more reads as negative and the
                // entry is treated as having no children.
                if (ids[index] >> 24 > 0) {
                    int id;
                    // A top-level parent maps to itself; a nested parent maps to its own parent
                    // and uses up one of that parent's child slots.
                    if (parentId == 0) {
                        id = ids[index] & 0xffffff;
                        map.put(ids[index] & 0xffffff, id);
                    } else {
                        map.put(ids[index] & 0xffffff, parentId);
                        id = ids[this.cursorIndex] & 0xffffff;
                        count--;
                    }
                    int current = this.cursorIndex;
                    int childCount = ids[current] >> 24;
                    this.cursorIndex = current + 1;
                    // The recursion advances cursorIndex itself, so after it returns the shared
                    // index sits on the last child read and the increment below moves past it.
                    buildIdMap(map, ids, childCount, id);
                    // The count byte is cleared after the children are mapped, so a second pass
                    // sees this entry as a plain id.
                    ids[current] = 0xffffff & ids[current];
                } else if (parentId == 0) {
                    map.put(ids[index] & 0xffffff, 0xffffff & ids[this.cursorIndex]);
                } else if (count > 0) {
                    map.put(ids[index] & 0xffffff, parentId);
                    // Returning without advancing leaves cursorIndex on the last child; the
                    // caller's increment steps past it.
                    if (--count == 0) {
                        return;
                    }
                }
            } else {
                ids[index] = 0xffffff & ids[index];
            }
            this.cursorIndex++;
        }
    }

    /**
     * 根据端口配置创建端口
     *
     * @param serials 端口列表
     * @param configs 各端口的设备ID
     */
    public final void initPorts(List<Integer> serials, List<int[]> configs) {
        Context applicationContext = getApplicationContext();
        // The screen port is created once and always registered as channel 11 with its login state
        // reset, whatever the serial list holds.
        if (ScreenPort.instance == null) {
            synchronized (ScreenPort.class) {
                if (ScreenPort.instance == null) {
                    ScreenPort.instance = new ScreenPort(applicationContext);
                }
            }
        }
        BasePort screenPort = ScreenPort.instance;
        if (screenPort != null) {
            screenPort.running = true;
            screenPort.sequence = 0;
            MessageContext messageContext = screenPort.connectState;
            messageContext.loggedIn = false;
            // Resets the connection so the screen port starts again from LOGIN with the default
            // sequence number.
            messageContext.state = MessageType.LOGIN;
            messageContext.sequence = ProtocolConstants.DEFAULT_SEQUENCE_NUMBER;
            channelPorts.put(11, screenPort);
        }
        for (int i = 0; i < serials.size(); i++) {
            Integer serial = serials.get(i);
            // The low four bits select the port type, and the next four bits carry a rate flag for
            // the BLE slave. Example: 0x15 is type 5 with rate flag 1; 0x09 is the database port.
            int portType = serial & 0xf;
            if (portType != 9) {
                switch (portType) {
                    case 0: {
                        // Type 0 uses CanPort on platform 0 and SocketCanPort on platform 1; any
                        // other platform registers nothing.
                        int platform = GlobalState.state;
                        if (platform == 0) {
                            Context context = getApplicationContext();
                            if (CanPort.instance == null) {
                                synchronized (CanPort.class) {
                                    if (CanPort.instance == null) {
                                        CanPort.instance = new CanPort(context);
                                    }
                                }
                            }
                            CanPort canPort = CanPort.instance;
                            if (canPort != null) {
                                int[] ids = configs.get(i);
                                canPort.targetIds = ids;
                                if (ids != null) {
                                    for (int id : ids) {
                                        LogUtil.logInfo("CanPort", "onStartCommand-设备ID:" + id);
                                    }
                                }
                                // Every target id starts with a fresh retry counter at zero.
                                canPort.retryCounts.clear();
                                if (getInstance() != null) {
                                    canPort.devices = getInstance().getPortMap();
                                }
                                if (canPort.targetIds != null) {
                                    for (int id : canPort.targetIds) {
                                        canPort.retryCounts.put(id, new AtomicInteger(0));
                                    }
                                }
                                // Rebuilds tagDevices as an index from each tag in a device's id
                                // map to the devices carrying it, each device at most once per
                                // tag. Example: devices A and B both holding tag 5 give 5 -> [A,
                                // B]. Target ids missing from portMap are skipped.
                                canPort.tagDevices.clear();
                                if (canPort.targetIds != null) {
                                    for (int id : canPort.targetIds) {
                                        BaseDevice device = canPort.devices.get(id);
                                        if (device != null) {
                                            HashMap<Integer, Integer> tags = device.getIdMap();
                                            if (tags != null) {
                                                for (Integer tag : tags.keySet()) {
                                                    if (canPort.tagDevices.containsKey(tag)) {
                                                        if (!canPort.tagDevices.get(tag).contains(device)) {
                                                            canPort.tagDevices.get(tag).add(device);
                                                        }
                                                        continue;
                                                    }
                                                    ArrayList<BaseDevice> devices = new ArrayList<>();
                                                    devices.add(device);
                                                    canPort.tagDevices.put(tag, devices);
                                                }
                                            }
                                        }
                                    }
                                }
                                canPort.opened = false;
                                canPort.sequence = 0;
                                // Message 0xFFFF00 goes to the port's own handler only after its
                                // state and indexes have been reset.
                                canPort.handler.sendEmptyMessage(0xFFFF00);
                                channelPorts.put(0, canPort);
                                // Routes each configured device id to this port, so later lookups
                                // such as startFirmwareUpdate find it.
                                for (int j = 0; j < configs.get(i).length; j++) {
                                    devicePorts.put(configs.get(i)[j], canPort);
                                }
                            }
                            break;
                        }
                        if (platform == 1) {
                            SocketCanPort socketCanPort = SocketCanPort.getInstance(getApplicationContext());
                            if (socketCanPort != null) {
                                // SocketCanPort is always set to 500000 baud here; its tag index
                                // is rebuilt the same way as for CanPort.
                                BaudRate baudRate = BaudRate.R_500000;
                                int[] ids = socketCanPort.targetIds = configs.get(i);
                                socketCanPort.baudRate = baudRate;
                                if (ids != null) {
                                    for (int j = 0; j < socketCanPort.targetIds.length; j++) {
                                        LogUtil.logInfo("SocketCanPort",
                                                MessageBuilder.create("onStartCommand-设备ID:").append(socketCanPort.targetIds[j]).toString());
                                    }
                                }
                                socketCanPort.timeoutCounters.clear();
                                if (getInstance() != null) {
                                    socketCanPort.devices = getInstance().getPortMap();
                                }
                                if (socketCanPort.targetIds != null) {
                                    for (int j = 0; j < socketCanPort.targetIds.length; j++) {
                                        socketCanPort.timeoutCounters.put(socketCanPort.targetIds[j], new AtomicInteger(0));
                                    }
                                }
                                socketCanPort.tagDevices.clear();
                                if (socketCanPort.targetIds != null) {
                                    for (int j = 0; j < socketCanPort.targetIds.length; j++) {
                                        BaseDevice device = socketCanPort.devices.get(socketCanPort.targetIds[j]);
                                        if (device != null) {
                                            HashMap<Integer, Integer> tags = device.getIdMap();
                                            if (tags != null) {
                                                for (Integer tag : tags.keySet()) {
                                                    if (socketCanPort.tagDevices.containsKey(tag)) {
                                                        if (!socketCanPort.tagDevices.get(tag).contains(device)) {
                                                            socketCanPort.tagDevices.get(tag).add(device);
                                                        }
                                                        continue;
                                                    }
                                                    ArrayList<BaseDevice> devices = new ArrayList<>();
                                                    devices.add(device);
                                                    socketCanPort.tagDevices.put(tag, devices);
                                                }
                                            }
                                        }
                                    }
                                }
                                socketCanPort.running = false;
                                socketCanPort.sequence = 0;
                                socketCanPort.handler.sendEmptyMessage(0xFFFF00);
                                channelPorts.put(0, socketCanPort);
                                for (int j = 0; j < configs.get(i).length; j++) {
                                    devicePorts.put(configs.get(i)[j], socketCanPort);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Types 1 and 2 use Rs4851Port at 9600 and 115200 baud, types 3 and 4 use
                        // Rs4852Port at the same two rates; each registers under its type number
                        // as the channel.
                        Base485Port port = Rs4851Port.getInstance(getApplicationContext());
                        if (port != null) {
                            port.initPort(BaudRate.R_9600, configs.get(i));
                            channelPorts.put(1, port);
                            for (int j = 0; j < configs.get(i).length; j++) {
                                devicePorts.put(configs.get(i)[j], port);
                            }
                        }
                        break;
                    }
                    case 2: {
                        Base485Port port = Rs4851Port.getInstance(getApplicationContext());
                        if (port != null) {
                            port.initPort(BaudRate.R_115200, configs.get(i));
                            channelPorts.put(2, port);
                            for (int j = 0; j < configs.get(i).length; j++) {
                                devicePorts.put(configs.get(i)[j], port);
                            }
                        }
                        break;
                    }
                    case 3: {
                        Base485Port port = Rs4852Port.getInstance(getApplicationContext());
                        if (port != null) {
                            port.initPort(BaudRate.R_9600, configs.get(i));
                            channelPorts.put(3, port);
                            for (int j = 0; j < configs.get(i).length; j++) {
                                devicePorts.put(configs.get(i)[j], port);
                            }
                        }
                        break;
                    }
                    case 4: {
                        Base485Port port = Rs4852Port.getInstance(getApplicationContext());
                        if (port != null) {
                            port.initPort(BaudRate.R_115200, configs.get(i));
                            channelPorts.put(4, port);
                            for (int j = 0; j < configs.get(i).length; j++) {
                                devicePorts.put(configs.get(i)[j], port);
                            }
                        }
                        break;
                    }
                    case 5: {
                        // Rate flag 1 puts 115200 first, any other flag puts the module's higher
                        // rate first, and the pair always holds both rates. Example:
                        // TiBleSlavePort with flag 0 gets [256000, 115200], with flag 1 [115200,
                        // 256000].
                        int rateFlag = serial >> 4 & 0xf;
                        BaseBleSlavePort blePort = null;
                        int platform = GlobalState.state;
                        if (platform == 0) {
                            blePort = TiBleSlavePort.getInstance(getApplicationContext());
                        } else if (platform == 1) {
                            blePort = EspBleSlavePort.getInstance(getApplicationContext());
                        }
                        // The BLE slave port is registered only as channel 5; its config ids are
                        // not added to devicePorts.
                        if (blePort != null) {
                            int[] ids = configs.get(i);
                            blePort.baudRates = new BaudRate[2];
                            if (blePort.getClass().equals(TiBleSlavePort.class)) {
                                BaudRate first;
                                if (rateFlag == 1) {
                                    first = BaudRate.R_115200;
                                } else {
                                    first = BaudRate.R_256000;
                                }
                                BaudRate[] rates = new BaudRate[2];
                                rates[0] = first;
                                BaudRate second = BaudRate.R_115200;
                                if (first == second) {
                                    second = BaudRate.R_256000;
                                }
                                rates[1] = second;
                                blePort.baudRates = rates;
                            } else if (blePort.getClass().equals(EspBleSlavePort.class)) {
                                BaudRate first;
                                if (rateFlag == 1) {
                                    first = BaudRate.R_115200;
                                } else {
                                    first = BaudRate.R_1500000;
                                }
                                BaudRate[] rates = new BaudRate[2];
                                rates[0] = first;
                                BaudRate second = BaudRate.R_115200;
                                if (first == second) {
                                    second = BaudRate.R_1500000;
                                }
                                rates[1] = second;
                                blePort.baudRates = rates;
                            }
                            blePort.running = false;
                            blePort.sequence = 0;
                            blePort.handler.sendEmptyMessage(0xFFFF00);
                            channelPorts.put(5, blePort);
                        }
                        break;
                    }
                    case 6: {
                        Context context = getApplicationContext();
                        if (BleMasterPort.instance == null) {
                            synchronized (BleMasterPort.class) {
                                if (BleMasterPort.instance == null) {
                                    BleMasterPort.instance = new BleMasterPort(context);
                                }
                            }
                        }
                        BasePort masterPort = BleMasterPort.instance;
                        if (masterPort != null) {
                            // The master port takes the whole id array as its targets and, like
                            // the CAN ports, is routed to for every listed device id.
                            masterPort.targetIds = configs.get(i);
                            masterPort.running = false;
                            masterPort.sequence = 0;
                            masterPort.handler.sendEmptyMessage(0xFFFF00);
                            channelPorts.put(6, masterPort);
                            for (int j = 0; j < configs.get(i).length; j++) {
                                devicePorts.put(configs.get(i)[j], masterPort);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Type 9 only makes sure the database port exists and registers it as channel 9;
                // its config array is not read.
                Context context = getApplicationContext();
                if (DataBasePort.instance == null) {
                    synchronized (DataBasePort.class) {
                        if (DataBasePort.instance == null) {
                            DataBasePort.instance = new DataBasePort(context);
                        }
                    }
                }
                DataBasePort dataBasePort = DataBasePort.instance;
                if (dataBasePort != null) {
                    channelPorts.put(9, dataBasePort);
                }
            }
        }
    }

    /**
     * 初始化数据库端口
     *
     * @return -1:无端口 0:无数据库 3:已就绪
     */
    public int initPort() {
        // Returns -1 with no database port, 0 with no database object, 3 when already enabled, and
        // otherwise the code from createDatabase.
        DataBasePort port = (DataBasePort) channelPorts.get(0x09);
        if (port == null) {
            return -1;
        }
        if (port.database == null) {
            return 0;
        }
        if (port.enabled) {
            return 3;
        }
        int result;
        // createDatabase runs under DBManager.lock so it cannot overlap other code holding that
        // lock.
        synchronized (DBManager.lock) {
            result = port.database.createDatabase();
        }
        if (result != 3) {
            return result;
        }
        try {
            // Setup runs only after createDatabase returns 3. enabled is set after the last step,
            // so a failure leaves it false and the next call repeats the setup while still
            // returning 3.
            port.initDefaults();
            port.createTables();
            port.addMissingColumns();
            port.loadIndexTable();
            port.enabled = true;
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("initPort-Exception:"), "DataBasePort");
        }
        return result;
    }

    /**
     * 查询缺失的数据表或字段
     *
     * @param req 0:全部表 1:指定表 2:指定字段
     */
    public byte[] queryMissingTables(byte[] req) {
        // Without a database port the reply is only the two-byte 0x1C value.
        DataBasePort port = (DataBasePort) channelPorts.get(0x09);
        if (port == null) {
            return ByteUtils.shortToBytes(0x1C);
        }
        // The first request byte selects the query: 0 all known tables, 1 listed tables, 2 listed
        // columns. Any other value reports nothing missing.
        byte queryType = req[0];
        List<Short> missingIds = new ArrayList<>();
        // Checks every table in both name maps; checkTable below 0 counts as missing, and an id
        // missing from both maps is reported once.
        if (queryType == 0) {
            DBManager database = port.database;
            if (database != null && database.dbReady && getInstance() != null) {
                List<Short> missing = new ArrayList<>();
                for (Short key : port.shortTableNames.keySet()) {
                    short tableId = key;
                    if (port.checkTable(port.shortTableNames.get(tableId)) < 0) {
                        missing.add(tableId);
                    }
                }
                for (Short key : port.shortTableNamesAlt.keySet()) {
                    short tableId = key;
                    if (port.checkTable(port.shortTableNamesAlt.get(tableId)) < 0 && !missing.contains(tableId)) {
                        missing.add(tableId);
                    }
                }
                // The reply is 0x1C as two bytes followed by two bytes per missing id, so ids 3
                // and 7 give a 6-byte array. When none are missing, control falls through to the
                // {0, 0} reply at the end.
                if (missing.size() > 0) {
                    byte[] result = new byte[missing.size() * 2 + 2];
                    byte[] head = ByteUtils.shortToBytes(0x1C);
                    result[0] = head[0];
                    result[1] = head[1];
                    for (int i = 0; i < missing.size(); i++) {
                        byte[] idBytes = ByteUtils.shortToBytes(missing.get(i));
                        result[i * 2 + 2] = idBytes[0];
                        result[i * 2 + 3] = idBytes[1];
                    }
                    return result;
                }
            } else {
                // A database that is not ready answers with the 0x1C value alone, without ids.
                return ByteUtils.shortToBytes(0x1C);
            }
        } else if (queryType == 1) {
            // Entries are 5 bytes starting at index 1, with bytes 1 and 2 of each holding the
            // table id; a trailing partial entry is ignored. Example: an 11-byte request holds two
            // entries.
            for (int i = 0; i < (req.length - 1) / 5; i++) {
                byte[] idBytes = new byte[2];
                int offset = i * 5;
                idBytes[0] = req[offset + 1];
                idBytes[1] = req[offset + 2];
                short tableId = ByteUtils.bytesToShort(idBytes);
                DBManager database = port.database;
                int count;
                if (database != null && database.dbReady && getInstance() != null) {
                    // When the id is in both maps, the result from shortTableNamesAlt overrides
                    // the other. An id in neither map, or an unready database, counts as missing.
                    count = port.shortTableNames.containsKey(tableId) ? port.checkTable(port.shortTableNames.get(tableId)) : -1;
                    if (port.shortTableNamesAlt.containsKey(tableId)) {
                        count = port.checkTable(port.shortTableNamesAlt.get(tableId));
                    }
                } else {
                    count = -1;
                }
                if (count < 0) {
                    missingIds.add(tableId);
                }
            }
        } else if (queryType == 2) {
            for (int i = 0; i < (req.length - 1) / 5; i++) {
                byte[] idBytes = new byte[2];
                int offset = i * 5;
                idBytes[0] = req[offset + 1];
                idBytes[1] = req[offset + 2];
                short tableId = ByteUtils.bytesToShort(idBytes);
                // The column id comes from entry bytes 4 and 5, so entry byte 3 is not read. The
                // name lookup key is the table id shifted left 16 plus the column id: table 0x0012
                // and column 0x0034 give 0x00120034. An unknown key counts as missing.
                int columnId = ByteUtils.bytesToInt(new byte[]{0, 0, req[offset + 4], req[offset + 5]});
                DBManager database = port.database;
                String columnName;
                int count;
                if (database != null && database.dbReady && getInstance() != null
                        && (columnName = port.tableNamesByCode.get(((0xffff & tableId) << 16) + columnId)) != null) {
                    count = port.shortTableNames.containsKey(tableId) ? port.checkColumn(port.shortTableNames.get(tableId), columnName) : -1;
                    if (port.shortTableNamesAlt.containsKey(tableId)) {
                        count = port.checkColumn(port.shortTableNamesAlt.get(tableId), columnName);
                    }
                } else {
                    count = -1;
                }
                if (count < 0) {
                    missingIds.add(tableId);
                }
            }
        }
        byte[] result;
        if (missingIds.size() > 0) {
            result = new byte[missingIds.size() * 2 + 2];
            byte[] head = ByteUtils.shortToBytes(0x1C);
            result[0] = head[0];
            result[1] = head[1];
            for (int i = 0; i < missingIds.size(); i++) {
                byte[] idBytes = ByteUtils.shortToBytes(missingIds.get(i));
                int pos = i * 2 + 2;
                result[pos] = idBytes[0];
                result[pos + 1] = idBytes[1];
            }
        } else {
            // Two zero bytes mean nothing was found missing.
            result = new byte[]{0, 0};
        }
        return result;
    }

    /**
     * 查询历史数据
     */
    public byte[] queryHistoryData(byte[] req) {
        // A request needs 15 bytes: two 4-byte times, two type bytes and at least one 5-byte
        // entry. Anything shorter gets the two-byte 0x04 value.
        if (req.length < 15) {
            return ByteUtils.shortToBytes(0x04);
        }
        DataBasePort dataBasePort = (DataBasePort) channelPorts.get(0x09);
        if (dataBasePort == null) {
            return ByteUtils.shortToBytes(0x1C);
        }
        // getInstance is null until onStartCommand has run; in that case an empty array is
        // returned.
        if (getInstance() == null) {
            return new byte[]{};
        }
        HashMap<Integer, BaseDevice> portMap = getInstance().getPortMap();
        // 数据起始时间
        int beginTime = ByteUtils.bytesToInt(new byte[]{req[0], req[1], req[2], req[3]});
        // 数据结束时间
        int endTime = ByteUtils.bytesToInt(new byte[]{req[4], req[5], req[6], req[7]});
        // 历史数据计算类型
        byte type = req[8];
        byte _type = req[9];
        // 设备ID-字段ID
        HashMap<Integer, List<Integer>> device = new HashMap<>();
        // Each 5-byte entry from index 10 holds a 3-byte device id and a 2-byte field id. Example:
        // bytes 01 02 03 00 05 give device bytes 00 01 02 03 and tag bytes 01 02 00 05. Entries
        // for devices not in portMap, or tags without a column name, are dropped.
        for (int i = 0; i < (req.length - 10) / 5; i++) {
            int deviceId = ByteUtils.bytesToInt(new byte[]{
                    0x00, req[(i * 5) + 10], req[(i * 5) + 10 + 1], req[(i * 5) + 10 + 2]
            });
            if (portMap.containsKey(deviceId)) {
                int propTagId = ByteUtils.bytesToInt(new byte[]{
                        req[(i * 5) + 10], req[(i * 5) + 10 + 1], req[(i * 5) + 10 + 3], req[(i * 5) + 10 + 4]
                });
                if (dataBasePort.tableNamesByCode.containsKey(propTagId)) {
                    if (device.containsKey(deviceId)) {
                        device.get(deviceId).add(propTagId);
                    } else {
                        List<Integer> propTagIdList = new ArrayList<>();
                        propTagIdList.add(propTagId);
                        device.put(deviceId, propTagIdList);
                    }
                }
            }
        }
        // Two zero bytes when no entry survives the filtering.
        if (device.size() == 0) {
            return ByteUtils.shortToBytes(0);
        }
        // 设备表
        HashMap<Short, String> deviceTable;
        // Types 0x03 and 0x04 read from the alternate table map; every other type reads from the
        // primary one.
        if (type == (byte) 0x04 || type == (byte) 0x03) {
            deviceTable = dataBasePort.shortTableNamesAlt;
        } else {
            deviceTable = dataBasePort.shortTableNames;
        }
        List<Byte> byteList = new ArrayList<>();
        for (Integer key : device.keySet()) { // 设备ID
            byte[] _tempDevice = ByteUtils.intToBytes(key);
            // The table is chosen by device-id bytes 1 and 2, and rows are filtered by byte 3 in
            // the sub column; devices whose table is unknown are skipped.
            short _k1 = ByteUtils.bytesToShort(new byte[]{_tempDevice[1], _tempDevice[2]});
            byte _k2 = _tempDevice[3];
            if (deviceTable.containsKey(_k1)) {
                StringBuilder baseSql = new StringBuilder();
                if (device.get(key).size() > 0) {
                    baseSql.append("select timestamp");
                    for (int k = 0; k < device.get(key).size(); k++) {
                        baseSql.append(",").append(dataBasePort.tableNamesByCode.get(device.get(key).get(k)));
                    }
                    // Selects timestamp plus one column per tag within the inclusive time range,
                    // only rows with flag=1, oldest first.
                    baseSql.append(MessageBuilder.create(" from ").append(deviceTable.get(_k1))
                            .append(" where sub=").append(_k2)
                            .append(" and timestamp>=").append(beginTime)
                            .append(" and timestamp<=").append(endTime)
                            .append(" and flag=1 order by timestamp asc").toString());
                } else {
                    continue;
                }
                int _d = (int) key;
                HashMap<Integer, String> idToName = dataBasePort.tableNamesByCode;
                List<Integer> lengthList = getInstance().convertDeviceIds((int) key, device.get(key));
                List<Integer> propTagIdList = device.get(key);
                String sql = baseSql.toString();
                List<Byte> byteList_temp = new ArrayList<>();
                DBManager database = dataBasePort.database;
                if (database != null && database.dbReady && getInstance() != null) {
                    HashMap<Integer, List<Byte>> seqData = new HashMap<>(); // 缓存
                    HashMap<Integer, HashMap<Integer, List<Byte>>> seqHourData = new HashMap<>(); // 缓存 小时
                    HashMap<Integer, Byte> seqLength = new HashMap<>();
                    // For each tag, every row contributes 4 timestamp bytes plus that field's
                    // bytes. These are chained in seqData, or for type 0x03 kept per hour in
                    // seqHourData.
                    Cursor cursor = dataBasePort.database.rawQuery(sql); // 设备表，时间戳，字段ID
                    while (cursor.moveToNext()) {
                        List<Byte> temp = new ArrayList<>();
                        int t = cursor.getInt(cursor.getColumnIndex("timestamp"));
                        int hourOffset = t % 3600;
                        int logCount = LogUtil.logCount;
                        for (byte tempTimestamp : ByteUtils.intToBytes(t)) {
                            temp.add(tempTimestamp);
                        }
                        for (int i = 0; i < propTagIdList.size(); i++) {
                            List<Byte> temp_temp = new ArrayList<>(temp);
                            int propTagId = propTagIdList.get(i) & 0x000FFFFF;
                            int fieldType = cursor.getType(cursor.getColumnIndex(idToName.get(propTagIdList.get(i))));
                            switch (fieldType) {
                                case Cursor.FIELD_TYPE_INTEGER: {
                                    // With a field length of 2 the loop below starts at index 2 of
                                    // the four bytes, so it keeps bytes 2 and 3.
                                    byte[] iv = ByteUtils.intToBytes(cursor.getInt(cursor.getColumnIndex(idToName.get(propTagIdList.get(i)))));
                                    // 只取该字段长度的低位字节
                                    for (int k = 4 - lengthList.get(i); k < iv.length; k++) {
                                        temp_temp.add(iv[k]);
                                    }
                                    break;
                                }
                                case Cursor.FIELD_TYPE_STRING: {
                                    // Text columns are read as hex and appended whole, whatever
                                    // the field length.
                                    byte[] bI = ByteUtils.hexToBytes(cursor.getString(cursor.getColumnIndex(idToName.get(propTagIdList.get(i)))));
                                    for (byte b : bI) {
                                        temp_temp.add(b);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            seqLength.put(propTagId, lengthList.get(i).byteValue());
                            if (type == (byte) 0x03) {
                                // For type 0x03 the key is floored to the hour, so a later row in
                                // the same hour replaces an earlier one. Example: rows at 7205 and
                                // 7290 both key 7200, and only the bytes of the 7290 row remain.
                                t = t - (t % 3600);
                                if (seqHourData.containsKey(propTagId)) {
                                    seqHourData.get(propTagId).put(t, temp_temp);
                                } else {
                                    HashMap<Integer, List<Byte>> _temp = new HashMap<>();
                                    _temp.put(t, temp_temp);
                                    seqHourData.put(propTagId, _temp);
                                }
                            } else {
                                if (seqData.containsKey(propTagId)) {
                                    List<Byte> __temp = seqData.get(propTagId);
                                    __temp.addAll(temp_temp);
                                    seqData.put(propTagId, __temp);
                                } else {
                                    seqData.put(propTagId, temp_temp);
                                }
                            }
                        }
                    }
                    cursor.close();
                    // Hourly entries are flattened back into seqData so both paths share the
                    // encoding below.
                    if (type == (byte) 0x03) {
                        for (Integer propTagId : seqHourData.keySet()) {
                            List<Byte> temp = new ArrayList<>();
                            for (Integer t : seqHourData.get(propTagId).keySet()) {
                                temp.addAll(seqHourData.get(propTagId).get(t));
                            }
                            seqData.put(propTagId, temp);
                        }
                    }
                    // Each tag block is 3 device-id bytes, 2 tag bytes, 1 length byte, a 2-byte
                    // record count, then the records. The count is the total bytes over the length
                    // plus 4: ten records of a 2-byte field make 60 bytes and a count of 10.
                    if (seqData.size() != 0) {
                        byte[] bytesKey = ByteUtils.intToBytes(_d);
                        for (Integer propTagId : seqData.keySet()) {
                            byteList_temp.add(bytesKey[1]);
                            byteList_temp.add(bytesKey[2]);
                            byteList_temp.add(bytesKey[3]);
                            // Only the low 16 bits of the masked tag are written: 0x01020005 masks
                            // to 0x20005 and goes out as the short 0x0005.
                            byte[] id = ByteUtils.shortToBytes(propTagId.shortValue());
                            byteList_temp.add(id[0]);
                            byteList_temp.add(id[1]);
                            byte dataLength = seqLength.get(propTagId);
                            byteList_temp.add(dataLength);
                            // 每条记录为4字节时间戳加字段数据
                            byte[] tableNum = ByteUtils.shortToBytes((short) (seqData.get(propTagId).size() / (dataLength + 4)));
                            byteList_temp.add(tableNum[0]); // length
                            byteList_temp.add(tableNum[1]); // length
                            byteList_temp.addAll(seqData.get(propTagId)); // data
                        }
                    }
                }
                byteList.addAll(byteList_temp);
            }
        }
        byte[] result;
        if (byteList.size() == 0) {
            result = ByteUtils.shortToBytes(0);
        } else {
            // The two leading bytes stay zero and the data follows from index 2.
            result = new byte[byteList.size() + 2];
            for (int i = 0; i < byteList.size(); i++) {
                result[i + 2] = Byte.valueOf(byteList.get(i));
            }
        }
        return result;
    }


    /**
     * 打开数据表并启动定时采集
     *
     * @param table 数据表配置
     */
    public byte[] openDataBase(CreateDatabaseCommandBody table) {
        DynamicDataPort port = DynamicDataPort.getInstance(this);
        int r = 0;

        try {
            String sheetName = table.getTableName();
            int maxSaveCnt = table.getSaveCountMax();
            int sampleRange = table.getCollectInterval();
            byte type = table.getSaveType();
            List<DataSource> columnList = table.getDataSourceList();

            boolean isTableExist = false;
            // Checks sqlite_master for the table, doubling single quotes so a name like o'k is
            // queried as 'o''k'. An existing table gets any missing columns added; otherwise the
            // table is created.
            String sql = "select * from sqlite_master where type='table' and name='" + sheetName.replace("'", "''") + "'";
            Cursor cursor = port.database.rawQuery(sql);
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    isTableExist = true;
                } else {
                    isTableExist = false;
                }
                cursor.close();
            }
            if (isTableExist) {
                LogUtil.logInfo("DynamicDataBasePort", "表已存在");
                port.addMissingColumns(sheetName, columnList);
            } else {
                port.createTable(sheetName, columnList);
            }
            // Records the sheet's row limit in maxRecords before sampling starts.
            port.maxRecords.put(sheetName, maxSaveCnt);

            SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long delay = sampleRange;
            TimeUnit unit = TimeUnit.SECONDS;
            // SampleWriter runs with a fixed delay: first 1 second after scheduling, then
            // collectInterval seconds after each run ends. One future is kept per sheet name, so a
            // repeat call for the same sheet leaves the existing schedule and interval unchanged.
            Runnable sampleWriter = new SampleWriter(port, sheetName, type, columnList);
            FleetBroadcastScheduler scheduler = FleetBroadcastScheduler.getInstance();
            if (scheduler.futures.get(sheetName) != null) {
                int logCount = LogUtil.logCount;
            } else {
                RunnableScheduledFuture<?> f =
                        (RunnableScheduledFuture<?>) scheduler.executor.scheduleWithFixedDelay(sampleWriter, 1, delay, unit);
                scheduler.futures.put(sheetName, f);
            }
        } catch (Exception e) {
            r = -1;
            ErrorLogger.logError(e, MessageBuilder.create("openDataBase-Exception:"), "DynamicDataBasePort");
        }
        // Returns 0 on success and -1 on any exception, as two bytes.
        return ByteUtils.shortToBytes(r);
    }

    /**
     * 将表名或字段名作为SQL标识符引用
     */
    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles inner quotes, so a"b becomes "a""b" and is
        // read as a single identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 查询数据表数据
     *
     * @param table 查询配置
     */
    public byte[] queryTableData(FieldListCommandBody table) {
        DynamicDataPort port = DynamicDataPort.getInstance(this);
        String sheetName = table.getTableName();
        // The time bounds travel in the fields read by getSaveCountMax and getCollectInterval of
        // the command body.
        int beginTime = table.getSaveCountMax();
        int endTime = table.getCollectInterval();
        byte type = table.getSaveType();
        List<String> fieldName = table.getFieldNames();

        StringBuilder fieldNameStr = new StringBuilder();
        for (int i = 0; i < fieldName.size(); i++) {
            String s = fieldName.get(i).trim();
            // Each trimmed field name is quoted, and the trailing comma is removed below.
            fieldNameStr.append(" ").append(quoteIdentifier(s)).append(",");
        }
        String tempStr = fieldNameStr.toString();
        if (tempStr.endsWith(",")) {
            tempStr = tempStr.substring(0, tempStr.length() - 1);
        }
        LinkedHashMap<Integer, List<Byte>> seqData = new LinkedHashMap<>();
        String sql = "select timestamp," + tempStr + " from " + quoteIdentifier(sheetName) + " where timestamp>="
                + beginTime + " and timestamp<=" + endTime + " order by timestamp asc;";
        LogUtil.logInfo("DynamicDataBasePort", "search sql:" + sql);
        Cursor cursor = port.database.rawQuery(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                List<Byte> temp = new ArrayList<>();
                int index = cursor.getColumnIndex("timestamp");
                if (index >= 0) {
                    int timestamp = cursor.getInt(index);
                    if (type == 1) { // 时间戳归到当月1日
                        Calendar ca = Calendar.getInstance();
                        ca.setTimeInMillis((long) timestamp * 1000);
                        // Only the day changes, so the time of day is kept, in the default time
                        // zone.
                        ca.set(Calendar.DAY_OF_MONTH, 1);
                        timestamp = (int) (ca.getTimeInMillis() / 1000);
                    } else if (type == 2) { // 时间戳归零一天内
                        // Example: 90000 becomes 86400, the start of its UTC day.
                        timestamp = timestamp - (timestamp % 86400);
                    } else if (type == 3) {
                        // Floors to the hour, so 7300 becomes 7200.
                        timestamp = timestamp - (timestamp % 3600);
                    }
                    for (byte ti : ByteUtils.intToBytes(timestamp)) {
                        temp.add(ti);
                    }
                    // Row layout: 4 timestamp bytes, a one-byte field count, then for each column
                    // found a length byte and 4 value bytes. Columns missing from the cursor are
                    // skipped but still included in the count.
                    temp.add(ByteUtils.intToBytes(fieldName.size())[3]); // 字段数量
                    for (int i = 0; i < fieldName.size(); i++) {
                        String name = fieldName.get(i).trim();
                        int tableIndex = cursor.getColumnIndex(name);
                        if (tableIndex >= 0) {
                            // Every field is read as an int, so each value takes 4 bytes and its
                            // length byte comes from intToBytes.
                            int data = cursor.getInt(tableIndex);
                            LogUtil.logInfo("DynamicDataBasePort", "search sql fieldName:" + name + " data:" + data);
                            byte[] dataBytes = ByteUtils.intToBytes(data);
                            temp.add(ByteUtils.intToBytes(dataBytes.length)[3]);
                            for (int k = 0; k < dataBytes.length; k++) {
                                temp.add(dataBytes[k]);
                            }
                        }
                    }
                    // A row whose truncated timestamp matches an earlier one replaces its bytes
                    // but keeps its position, because LinkedHashMap keeps the first insertion
                    // order.
                    seqData.put(timestamp, temp);
                }
            }
            cursor.close();
        }
        byte[] result;
        if (seqData.size() == 0) {
            result = ByteUtils.shortToBytes(0);
        } else {
            List<Byte> temp = new ArrayList<>();
            for (Integer t : seqData.keySet()) {
                List<Byte> data = seqData.get(t);
                if (data != null) {
                    temp.addAll(data);
                }
            }
            // The leading two bytes stay zero, and rows follow from index 2 in ascending time.
            result = new byte[temp.size() + 2];
            for (int i = 0; i < temp.size(); i++) {
                result[i + 2] = Byte.valueOf(temp.get(i));
            }
        }
        return result;
    }


    /**
     * 开始固件升级
     */
    public void startFirmwareUpdate(int imageId, int deviceHandle, boolean isPush, byte[] filename, byte[] fullFilename, int baudRate) {
        try {
            LogUtil.logInfo("MainService", "startFirmwareUpdate-设备ID:" + deviceHandle);
            // Only device ids routed by initPorts have a port, so unknown ids do nothing; the port
            // call gets false as its first argument.
            BasePort _port = devicePorts.get(deviceHandle);
            if (_port != null) {
                _port.startFirmwareUpdate(false, imageId, isPush, deviceHandle, filename, fullFilename, baudRate);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("startFirmwareUpdate-Exception:"), "MainService");
        }
    }

    /**
     * 向端口写入数据
     *
     * @param source 0:11号端口 1:5号端口
     */
    public byte[] writeDevice(byte[] data, int source) {
        BasePort port = null;
        // Source 0 feeds the bytes to channel 11 and source 1 to channel 5; the return value is
        // null in every case.
        switch (source) {
            case 0:
                port = channelPorts.get(0x0B);
                break;
            case 1:
                port = channelPorts.get(0x05);
                break;
            default:
                return null;
        }
        if (port != null) {
            port.handleBytes(data);
        }
        return null;
    }

    /**
     * 设置白名单
     */
    public boolean setWhiteList(HashMap<Integer, List<Short>> result) {
        // Creates the map on first use. Entries are merged, so ids from earlier calls that are
        // absent from result stay, and each list is copied.
        if (whiteList == null) {
            whiteList = new HashMap<>();
        }
        if (result == null) {
            return true;
        }
        for (Integer _deviceId : result.keySet()) {
            List<Short> _list = new ArrayList<>(result.get(_deviceId));
            whiteList.put(_deviceId, _list);
        }
        LogUtil.logInfo("MainService", "setWhiteListPush-Success!");
        return true;
    }

    /**
     * 设置开机logo
     *
     * @param filePath 文件路径
     */
    public boolean setBootLogo(String filePath) {
        LargePackManager manager = LargePackManager.getInstance();
        int platform = GlobalState.state;
        LogUtil.logInfo("LargePackManager", "开机logo获取到的路径" + filePath + " platform:" + platform);
        File file = new File(filePath);
        boolean result = false;
        // Requires a non-empty path to an existing, non-empty regular file. Platform 1 copies to
        // /cache and platform 0 to /bootloader, each with a different first argument to
        // copyFileViaShell.
        if (filePath.length() != 0 && file.length() > 0L && file.exists() && file.isFile()) {
            if (platform == 1) {
                result = manager.copyFileViaShell(false, filePath, "/cache/bootlogo.bmp");
            } else if (platform == 0) {
                result = manager.copyFileViaShell(true, filePath, "/bootloader/bootlogo.bmp");
            }
        }
        return result;
    }

    /**
     * 设置开机动画
     *
     * @param filePath 文件路径
     */
    public boolean setBootAnimation(String filePath) {
        LargePackManager manager = LargePackManager.getInstance();
        int platform = GlobalState.state;
        LogUtil.logInfo("LargePackManager", "动画获取到的路径" + filePath + " platform:" + platform);
        File file = new File(filePath);
        boolean result = false;
        // Same checks as setBootLogo; platform 0 copies into the directory from the mid.private
        // property, defaulting to /private.
        if (filePath.length() != 0 && file.length() > 0L && file.exists() && file.isFile()) {
            if (platform == 1) {
                result = manager.copyFileViaShell(false, filePath, "/cache/bootanimation.zip");
            } else if (platform == 0) {
                result = manager.copyFileViaShell(true, filePath, System.getProperty("mid.private", "/private") + "/bootanimation.zip");
            }
        }
        return result;
    }

    /**
     * 安装APK，文件为BSDIFF40补丁时先合成
     *
     * @param filePath 文件路径
     */
    public boolean installApk(String filePath) {
        LargePackManager manager = LargePackManager.getInstance();
        boolean result = false;
        try {
            File file = new File(filePath);
            FileInputStream stream = new FileInputStream(file);
            byte[] header = new byte[8];
            // Reads the 8-byte header. "BSDIFF40" marks a bsdiff patch, which is applied against
            // the installed com.mibebex.power APK.
            stream.read(header, 0, 8);
            stream.close();
            // When patching returns 0 the combined file replaces filePath. A failed patch or any
            // exception leaves the original path, which is then installed as it is.
            if (new String(header).equalsIgnoreCase("BSDIFF40")) {
                LogUtil.logInfo("LargePackManager", "判断是APK补丁");
                // The output folder comes from the mid.download property, with a default chosen by
                // platform.
                File combined = new File(System.getProperty("mid.download", GlobalState.state == 0 ? "/storage/sdcard/Download/" : "/storage/emulated/0/Download"),
                        "combine.apk");
                if (manager.bsPatch(manager.context.getPackageManager().getApplicationInfo("com.mibebex.power", 0).sourceDir,
                        filePath, combined.getAbsolutePath()) == 0) {
                    filePath = combined.getPath();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("patchAPK-Exception:"), "LargePackManager");
        }
        // Installs through pm only when the resulting file exists and is non-empty; otherwise
        // returns false.
        File file = new File(filePath);
        // -r replaces an installed app, -d allows a downgrade and -i records com.mibebex.power as the
        // installer, for user 0.
        return filePath.length() != 0 && file.length() > 0L && file.exists() && file.isFile()
                ? FileUtil.runCommand(new String[]{"pm", "install", "-r", "-d", "-i", "com.mibebex.power", "--user", "0", filePath}) : result;
    }

    /**
     * 获取emmc的寿命
     */
    public String getEmmcLife() {
        // Reads the ext_csd dump as a hex string from the debug filesystem under the sysfs root.
        String command = System.getProperty("mid.sysfs", "/sys") + "/kernel/debug/mmc0/mmc0:0001/ext_csd";
        String info = FileUtil.readFile(command);
        String emmc = "";
        if (TextUtils.isEmpty(info)) {
            return emmc;
        }
        //hex字符串转byte数组
        byte[] data = null;
        if (info != null && info.length() != 0) {
            // An odd-length string gets a 0 inserted before its last digit: "ABC" becomes "AB0C",
            // giving bytes AB and 0C.
            if (info.length() % 2 == 1) {
                info = info.substring(0, info.length() - 1) + "0" + info.substring(info.length() - 1);
            }
            int length = info.length() / 2;
            String[] strBytes = new String[length];
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                strBytes[i] = info.substring(i * 2, (i + 1) * 2);
                bytes[i] = (byte) Integer.parseInt(strBytes[i], 16);
            }
            data = bytes;
        }
        if (data != null && data.length > 268) {
            // The byte at index 268 is read as a signed byte. Values 1 to 10 map to ten-percent
            // bands, so 3 gives "20%~30%"; 0 and 0x0B have fixed texts, and other values give "".
            int lifeVal = data[268];
            if (lifeVal == 0x00) {
                return "Unable to read";
            } else if (lifeVal == 0x0B) {
                return "Use up";
            } else if (lifeVal >= 0x01 && lifeVal <= 0x0A) {
                int minLife = (lifeVal - 1) * 10;
                int maxLife = lifeVal * 10;
                return minLife + "%~" + maxLife + "%";
            }
        }
        return emmc;
    }

    /**
     * 屏幕广播，息屏时启动触摸屏监听
     */
    public class ScreenReceiver extends BroadcastReceiver {
        /**
         * The private constructor limits creation to MainService, which builds it in
         * registerReceivers.
         */
        private ScreenReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String action = intent.getAction();
                    // Only screen-off events act, and only on platform 1 with a known touch
                    // device; each such event starts a new WakeKeyTask thread.
                    if (!Intent.ACTION_SCREEN_ON.equals(action) && Intent.ACTION_SCREEN_OFF.equals(action)) {
                        int logCount = LogUtil.logCount;
                        if (GlobalState.state == 1) {
                            MainService service = MainService.this;
                            String name = service.touchDeviceName;
                            if (name != null && !name.isEmpty()) {
                                Thread thread = new Thread(new WakeKeyTask(service));
                                thread.setName("listenTouchScreen");
                                thread.start();
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("ScreenReceiver-Exception:"), "MainService");
                }
            }
        }
    }

    /**
     * 消息处理线程
     */
    public class HandleThread extends Thread {
        private HandleThread() {}

        @Override
        public void run() {
            super.run();
            boolean failed = true;
            try {
                // Prepares a looper for this thread, so the handler created next is bound to it
                // and onDestroy can quit it.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                MainService service = MainService.this;
                service.handler = new MainServiceHandler(service);
                Handler handler = MainService.this.handler;
                if (handler != null) {
                    // Message 1 is the same message reconfiguration resends, so the first
                    // configuration is handled the same way.
                    handler.sendEmptyMessage(1);
                }
                Looper.loop();
                failed = false;
            } catch (Exception e) {
                ErrorLogger.logError(e, MessageBuilder.create("HandleThread-Exception:"), "MainService");
            }
            // After an exception the thread prepares a looper if needed and loops again, so it
            // keeps running instead of ending.
            if (failed) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                Looper.loop();
            }
        }
    }

    /**
     * Binder returned from onBind; getService hands local clients the running service itself so
     * they can call it directly.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }
}
