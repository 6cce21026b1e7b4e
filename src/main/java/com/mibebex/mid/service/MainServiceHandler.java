/*
 * Handles the main service's messages: what 1 rebuilds every device routing table and then checks
 * for a pending large-package upgrade, and what 4 passes msg.obj to setMAC. The rebuild first
 * clears the service's maps. It registers the command port under short key -1, then walks each
 * configured id per serial entry, maps the id's short port to a device singleton in shortPortMap
 * and its full 24-bit id in portMap. Afterwards it may add a default fault-warn store, calls
 * initPorts, scans media volumes and configures LargePackManager paths and its progress callback.
 * If both upgrade files hold text, it starts LargePackUpgradeTask on a new thread.
 */
package com.mibebex.mid.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import device.base.BaseDevice;

import callback.MediaCallback;

import com.mibebex.mid.expand.largepack.LargePackManager;
import com.mibebex.mid.expand.largepack.LargePackUpgradeTask;

import app.device.BleDeviceHandler;
import app.device.CommandPort;
import app.device.DeviceInfoManager;
import app.device.DeviceProtocol;
import app.device.ErrorLogger;
import app.device.ExpiryTask;
import app.device.FaultWarnStore;
import app.device.MessageBuilder;
import app.device.ThermostatHandler;
import app.device.ControlHandler;
import app.device.SensorCache;
import app.device.WatchSyncManager;
import app.device.PollingHandler;
import app.device.SensorDevice;
import app.device.CommandDispatchHandler;
import app.device.DeviceDataManager;
import app.device.InverterStore;
import app.device.StatusHandler;
import app.device.ReadOnlyStateHandler;
import app.device.DeviceController;
import app.device.McuConfigModule;
import app.device.DeviceSettings;
import app.device.BandSettingsProtocol;
import app.device.PowerStateHandler;
import app.device.TerminalStatus;
import app.device.CircleProtocol;
import app.device.SensorStateHandler;
import app.device.DcDcModule;
import app.device.BasicDevice;
import app.device.MultiRecordProtocol;
import app.device.MeterRecordHandler;
import app.device.BatteryHistory;
import app.device.DeviceStateManager;
import app.device.StatusTracker;
import app.device.ConnectionManager;
import app.device.ChannelConfigHandler;
import app.device.ExpiryTask3;
import app.device.TemperatureStateHandler;
import app.device.ExpiryTask2;

import app.firmware.MediaManager;

import app.support.FileUtil;
import app.support.GlobalState;
import app.support.LogUtil;
import app.support.NamedThreadFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 应用主服务消息分发器：初始化设备端口表、检查大包升级以及设置设备Mac地址
 */
class MainServiceHandler extends Handler {
    public final MainService service;

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so this must
     * be built on a thread that has one; messages then run there one at a time.
     */
    public MainServiceHandler(MainService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code falls through both cases and is ignored.
        switch (msg.what) {
            case 1: {
                // 初始化MainService的设备树信息并检查大包升级
                createNewHandle();
                break;
            }
            case 4: {
                service.setMAC((String) msg.obj);
                break;
            }
        }
    }

    private void createNewHandle() {
        try {
            // A failure while releasing the previous devices is only logged; the tables are still
            // cleared and rebuilt below.
            service.releaseAll();
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("createNewHandle-MSG_INIT_ANALYSE-Exception:"), "MainService");
        }
        // tempList is the same list object as service.deviceConfigs, not a copy, so the entry
        // appended below also appears in deviceConfigs when it is later passed to initPorts.
        List<int[]> tempList = service.deviceConfigs;
        service.portMap.clear();
        service.shortPortMap.clear();
        service.devicePorts.clear();
        service.channelPorts.clear();
        service.deviceIdMap.clear();
        service.deviceIdCountMap.clear();
        service.deviceTimeMap.clear();
        // serialList and tempList are paired by index, so a missing serial 0 is added to both
        // together. Its default config {18176} is 0x4700, whose short port 0x47 = 71 resolves to
        // McuConfigModule in the loop.
        if (!service.serialList.contains(0)) {
            service.serialList.add(0);
            tempList.add(new int[]{18176});
        }
        // The command port is registered before any configured id. Its id 16776960 is 0xFFFF00;
        // shifting right 8 gives 0xFFFF, which as a short is -1, matching its shortPortMap key.
        BaseDevice commandPort = CommandPort.getInstance(service.getApplicationContext());
        service.shortPortMap.put((short) -1, commandPort);
        commandPort.setSupport(16776960);
        service.portMap.put(16776960, commandPort);
        service.devicePorts.put(16776960, null);
        // The loop runs over tempList but reads serialList.get(i) too, so serialList must have at
        // least as many entries as tempList.
        for (int i = 0; i < tempList.size(); i++) {
            HashMap<Integer, Integer> deviceIdMap;
            // Serial 0 fills deviceIdMap, serials 1 and 2 fill deviceIdCountMap, and every other
            // serial fills deviceTimeMap.
            if (service.serialList.get(i) == 0) {
                deviceIdMap = service.deviceIdMap;
            } else if (service.serialList.get(i) == 2 || service.serialList.get(i) == 1) {
                deviceIdMap = service.deviceIdCountMap;
            } else {
                deviceIdMap = service.deviceTimeMap;
            }
            // The cursor is reset to 0 before each array is handed to buildIdMap, so one array's
            // walk does not start where the previous one stopped.
            service.cursorIndex = 0;
            service.buildIdMap(deviceIdMap, tempList.get(i), 0, 0);
            for (int j = 0; j < tempList.get(i).length; j++) {
                int serialPort = service.serialList.get(i);
                int global_Ptr = tempList.get(i)[j];
                // Only the low 24 bits form the device id; the short port is bits 8 to 23. Casting
                // to short makes values of 0x8000 and above negative. For example, id 0x8001xx
                // gives 0x8001, which becomes -32767 and selects CircleProtocol.
                int deviceId = global_Ptr & 0xffffff;
                short shortPort = (short) (deviceId >> 8);
                switch (shortPort) {
                    // The double-checked null test creates the CircleProtocol singleton and clears
                    // its caches only on first use. Later rebuilds reuse the existing instance
                    // with its state.
                    case -32767: {
                        Context context = service.getApplicationContext();
                        if (CircleProtocol.instance == null) {
                            synchronized (CircleProtocol.class) {
                                if (CircleProtocol.instance == null) {
                                    CircleProtocol.instance = new CircleProtocol(context);
                                    CircleProtocol.instance.cleanMapCache();
                                    CircleProtocol.instance.cleanCache();
                                }
                            }
                        }
                        BaseDevice device = CircleProtocol.instance;
                        service.shortPortMap.put((short) -32767, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32765: {
                        // TPMS胎压检测，首次创建时启动定时检测
                        Context context = service.getApplicationContext();
                        // The detection scheduler is created only inside the first-creation
                        // branch. That way repeated rebuilds do not start a second executor. Once
                        // created, it runs ExpiryTask2 on one named thread after 10 ms, then 2000
                        // ms after each run finishes.
                        if (BleDeviceHandler.instance == null) {
                            synchronized (BleDeviceHandler.class) {
                                if (BleDeviceHandler.instance == null) {
                                    BleDeviceHandler.instance = new BleDeviceHandler(context);
                                    BleDeviceHandler tpms = BleDeviceHandler.instance;
                                    if (tpms.scheduler == null) {
                                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                                                new NamedThreadFactory("TPMSDetect"));
                                        tpms.scheduler = executor;
                                        executor.scheduleWithFixedDelay(new ExpiryTask2(tpms),
                                                10L, 2000L, TimeUnit.MILLISECONDS);
                                    }
                                }
                            }
                        }
                        BaseDevice bleDeviceHandler = BleDeviceHandler.instance;
                        service.shortPortMap.put((short) -32765, bleDeviceHandler);
                        bleDeviceHandler.setSupport(deviceId);
                        // Unlike the other ports, this device also receives the serial number and
                        // the unmasked global_Ptr, including its top 8 bits.
                        bleDeviceHandler.addAck(serialPort, global_Ptr);
                        service.portMap.put(deviceId, bleDeviceHandler);
                        break;
                    }
                    case -32764: {
                        // GAS传感器检测，首次创建时启动定时检测
                        Context context = service.getApplicationContext();
                        // Same one-time pattern as the TPMS case: one GASDetect thread runs
                        // ExpiryTask every 2000 ms, started only when the singleton is first made.
                        if (DeviceProtocol.instance == null) {
                            synchronized (DeviceProtocol.class) {
                                if (DeviceProtocol.instance == null) {
                                    DeviceProtocol.instance = new DeviceProtocol(context);
                                    DeviceProtocol gas = DeviceProtocol.instance;
                                    if (gas.cleanupExecutor == null) {
                                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                                                new NamedThreadFactory("GASDetect"));
                                        gas.cleanupExecutor = executor;
                                        executor.scheduleWithFixedDelay(new ExpiryTask(gas),
                                                10L, 2000L, TimeUnit.MILLISECONDS);
                                    }
                                }
                            }
                        }
                        BaseDevice deviceProtocol = DeviceProtocol.instance;
                        service.shortPortMap.put((short) -32764, deviceProtocol);
                        deviceProtocol.setSupport(deviceId);
                        service.portMap.put(deviceId, deviceProtocol);
                        break;
                    }
                    case -32763: {
                        // 温度传感器检测，首次创建时启动定时检测
                        Context context = service.getApplicationContext();
                        // Same one-time pattern again, with ExpiryTask3 on a TEMPSENSORDetect
                        // thread at a 2000 ms fixed delay.
                        if (BasicDevice.instance == null) {
                            synchronized (BasicDevice.class) {
                                if (BasicDevice.instance == null) {
                                    BasicDevice.instance = new BasicDevice(context);
                                    BasicDevice tempSensor = BasicDevice.instance;
                                    if (tempSensor.detectExecutor == null) {
                                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                                                new NamedThreadFactory("TEMPSENSORDetect"));
                                        tempSensor.detectExecutor = executor;
                                        executor.scheduleWithFixedDelay(new ExpiryTask3(tempSensor),
                                                10L, 2000L, TimeUnit.MILLISECONDS);
                                    }
                                }
                            }
                        }
                        BaseDevice temperatureStateHandler = BasicDevice.instance;
                        service.shortPortMap.put((short) -32763, temperatureStateHandler);
                        temperatureStateHandler.setSupport(deviceId);
                        service.portMap.put(deviceId, temperatureStateHandler);
                        break;
                    }
                    case -32762: {
                        // From here on, each case fetches a singleton through getInstance with the
                        // application context. It marks the full id as supported, then maps the id
                        // in portMap. If several configured ids share a short port, shortPortMap
                        // keeps one entry, while portMap keeps every id.
                        BaseDevice device = SensorStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32762, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32761: {
                        BaseDevice device = DcDcModule.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32761, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32756: {
                        BaseDevice device = TemperatureStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32756, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32752: {
                        BaseDevice device = MultiRecordProtocol.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32752, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32747: {
                        BaseDevice device = MeterRecordHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32747, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 11: {
                        BaseDevice device = WatchSyncManager.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 11, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 15: {
                        BaseDevice device = PollingHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 15, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 26: {
                        BaseDevice device = CommandDispatchHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 26, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 50:
                    // Ports 50 and 66 both resolve to DeviceDataManager under short key 50; portMap
                    // still records each full deviceId.
                    case 66: {
                        // 66与50共用同一个设备，均登记在50下
                        BaseDevice device = DeviceDataManager.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 50, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 51: {
                        BaseDevice device = InverterStore.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 51, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 54: {
                        BaseDevice device = StatusHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 54, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 62: {
                        // ReadOnlyStateHandler also serves short ports 75, 82, 91 and 92, so one
                        // instance gets setSupport for each of those ids and appears under several
                        // shortPortMap keys.
                        BaseDevice device = ReadOnlyStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 62, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 69: {
                        BaseDevice device = DeviceController.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 69, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 71: {
                        BaseDevice device = McuConfigModule.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 71, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 72: {
                        BaseDevice device = DeviceSettings.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 72, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 74: {
                        BaseDevice device = BandSettingsProtocol.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 74, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 75: {
                        BaseDevice device = ReadOnlyStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 75, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 76: {
                        BaseDevice device = PowerStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 76, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 77: {
                        BaseDevice device = TerminalStatus.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 77, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 78: {
                        // FaultWarnStore additionally rebuilds its device tree once its id is set;
                        // the default registration after the loop repeats this order.
                        FaultWarnStore indexDevice = FaultWarnStore.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 78, indexDevice);
                        indexDevice.setSupport(deviceId);
                        indexDevice.buildDeviceTree();
                        service.portMap.put(deviceId, indexDevice);
                        break;
                    }
                    case 81: {
                        BaseDevice device = BatteryHistory.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 81, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 82: {
                        BaseDevice device = ReadOnlyStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 82, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 83: {
                        BaseDevice device = DeviceStateManager.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 83, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 85: {
                        BaseDevice device = StatusTracker.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 85, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 86: {
                        BaseDevice device = ConnectionManager.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 86, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 89: {
                        BaseDevice device = ChannelConfigHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 89, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 91: {
                        BaseDevice device = ReadOnlyStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 91, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 92: {
                        BaseDevice device = ReadOnlyStateHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 92, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 102: {
                        BaseDevice deviceInfoManager = DeviceInfoManager.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 102, deviceInfoManager);
                        deviceInfoManager.setSupport(deviceId);
                        service.portMap.put(deviceId, deviceInfoManager);
                        // The wake lock is acquired only when not already held, so rebuilding with
                        // port 102 present does not take it again.
                        if (!service.wakeLock.isHeld()) {
                            int logLevel = LogUtil.logCount;
                            service.wakeLock.acquire();
                        }
                        break;
                    }
                    case 108: {
                        BaseDevice device = ThermostatHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 108, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 111: {
                        BaseDevice device = ControlHandler.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 111, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 112: {
                        BaseDevice device = SensorCache.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 112, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 255: {
                        BaseDevice device = SensorDevice.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 255, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    // Ids whose short port has no case here get no device in shortPortMap or
                    // portMap.
                    default:
                        break;
                }
            }
        }
        // When state is 0 and no port 78 was configured, a default FaultWarnStore is added. 19968 is
        // 0x4E00, whose short port is 0x4E = 78. A configured port 78 always takes precedence.
        if (GlobalState.state == 0 && !service.shortPortMap.containsKey((short) 78)) {
            FaultWarnStore indexDevice = FaultWarnStore.getInstance(service.getApplicationContext());
            service.shortPortMap.put((short) 78, indexDevice);
            indexDevice.setSupport(19968);
            indexDevice.buildDeviceTree();
            service.devicePorts.put(19968, null);
            service.portMap.put(19968, indexDevice);
        }
        // initPorts receives the lists after any serial 0 default was appended above.
        service.initPorts(service.serialList, service.deviceConfigs);
        MediaManager.getInstance().scanVolumes();
        // 初始化大包升级参数
        LargePackManager manager = LargePackManager.getInstance();
        manager.context = service.getBaseContext();
        // getExternalFilesDir returns null when shared storage is unavailable; downloadDir then
        // keeps whatever value it already had.
        File firmwareDir = manager.context.getExternalFilesDir("firmware");
        if (firmwareDir != null) {
            String filePath = firmwareDir.getPath() + "/tbbpower";
            manager.downloadDir = filePath;
        }
        LogUtil.logInfo("LargePackManager",
                MessageBuilder.create("init exactSysFile-filePath:").append(manager.downloadDir).toString());
        // The upgrade file paths are set only while MainService has an instance. Type 0 defaults
        // to /private and type 1 to /mnt/private, and the mid.private system property overrides
        // either. Any other type leaves statusFile and resultFile unchanged.
        if (MainService.getInstance() != null) {
            manager.deviceType = GlobalState.state;
            if (manager.deviceType == 0) {
                manager.statusFile = System.getProperty("mid.private", "/private") + "/updateType";
                manager.resultFile = System.getProperty("mid.private", "/private") + "/updateFilePath";
            } else if (manager.deviceType == 1) {
                manager.statusFile = System.getProperty("mid.private", "/mnt/private") + "/updateType";
                manager.resultFile = System.getProperty("mid.private", "/mnt/private") + "/updateFilePath";
            }
        }
        // The listener reads service.callback on every call, so a callback set after init still
        // receives progress; while it is null, progress is dropped.
        LargePackManager.getInstance().progressListener = new LargePackManager.ProgressListener() {
            @Override
            public void onProgress(int state, byte key, int index, int len, int size) {
                MediaCallback callback = service.callback;
                if (callback != null) {
                    callback.onUpgradeProgress(state, key, index, len, size);
                }
            }
        };
        // 检测是否存在待执行的大包升级
        LargePackManager checkManager = LargePackManager.getInstance();
        // These reads depend on statusFile and resultFile being assigned just above, so this check
        // must stay after that setup.
        try {
            // An upgrade resumes only when both files hold text. The upgrade task runs on its own
            // thread, so this handler's thread is not blocked. A failure while reading is logged
            // and init finishes normally.
            if (!TextUtils.isEmpty(FileUtil.readFile(checkManager.statusFile))) {
                String sysFile = FileUtil.readFile(checkManager.resultFile);
                if (!TextUtils.isEmpty(sysFile)) {
                    new Thread(new LargePackUpgradeTask(checkManager, sysFile)).start();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("checkLargePackUpdate error:"), "LargePackManager");
        }
    }
}
