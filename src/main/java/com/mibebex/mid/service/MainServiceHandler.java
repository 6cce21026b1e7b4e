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
import device.GasDetectTask;
import device.IndexDevice;
import app.device.MessageBuilder;
import device.Port108Device;
import device.Port111Device;
import device.Port112Device;
import device.Port11Device;
import device.Port15Device;
import device.Port255Device;
import device.Port26Device;
import device.Port50Device;
import device.Port51Device;
import device.Port54Device;
import device.Port62Device;
import device.Port69Device;
import device.Port71Device;
import device.Port72Device;
import device.Port74Device;
import device.Port75Device;
import device.Port76Device;
import device.Port77Device;
import device.Port8001Device;
import device.Port8006Device;
import device.Port8007Device;
import device.Port800CDevice;
import device.Port8010Device;
import device.Port8015Device;
import device.Port81Device;
import device.Port82Device;
import device.Port83Device;
import device.Port85Device;
import device.Port86Device;
import device.Port89Device;
import device.Port91Device;
import device.Port92Device;
import device.TempSensorDetectTask;
import app.device.TemperatureStateHandler;
import device.TpmsDetectTask;

import app.firmware.MediaManager;

import app.support.FileUtil;
import app.support.GlobalState;
import app.support.LogUtil;
import app.support.NamedThreadFactory;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 应用主服务消息分发器：初始化设备端口表、检查大包升级以及设置设备Mac地址
 */
class MainServiceHandler extends Handler {
    public final MainService service;

    public MainServiceHandler(MainService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Code 1 rebuilds all port tables, and code 4 expects msg.obj to be a String. Other codes
        // are ignored.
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

    /**
     * Rebuilds every port table from deviceConfigs and serialList, then sets up and checks the
     * large-package upgrade. It can run again: singletons and detection executors are created once
     * and reused.
     */
    private void createNewHandle() {
        try {
            // A failure while releasing is only logged; the tables are still cleared and rebuilt.
            service.releaseAll();
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("createNewHandle-MSG_INIT_ANALYSE-Exception:"), "MainService");
        }
        List<int[]> tempList = service.deviceConfigs;
        service.portMap.clear();
        service.shortPortMap.clear();
        service.devicePorts.clear();
        service.channelPorts.clear();
        service.deviceIdMap.clear();
        service.slotTypeMap.clear();
        service.deviceTimeMap.clear();
        // serialList and deviceConfigs are indexed in parallel, so serial 0 and its default entry
        // are added together. 18176 is 0x004700, which yields short port 0x47 = 71.
        if (!service.serialList.contains(0)) {
            service.serialList.add(0);
            tempList.add(new int[]{18176});
        }
        BaseDevice commandPort = CommandPort.getInstance(service.getApplicationContext());
        // The command port sits under short key -1 because 16776960 is 0xFFFF00, and
        // (short)(0xFFFF00 >> 8) is -1, the same derivation the loop uses.
        service.shortPortMap.put((short) -1, commandPort);
        commandPort.setSupport(16776960);
        service.portMap.put(16776960, commandPort);
        service.devicePorts.put(16776960, null);
        // Precondition: serialList has at least as many entries as tempList. Entry i gives the
        // serial port of config i.
        for (int i = 0; i < tempList.size(); i++) {
            HashMap<Integer, Integer> deviceIdMap;
            // Serial 0 fills deviceIdMap, serials 1 and 2 fill slotTypeMap, and any other serial
            // fills deviceTimeMap.
            if (service.serialList.get(i) == 0) {
                deviceIdMap = service.deviceIdMap;
            } else if (service.serialList.get(i) == 2 || service.serialList.get(i) == 1) {
                deviceIdMap = service.slotTypeMap;
            } else {
                deviceIdMap = service.deviceTimeMap;
            }
            // channelCursor is reset so each config is parsed from its own start.
            service.channelCursor = 0;
            service.parseDeviceTree(deviceIdMap, tempList.get(i), 0, 0);
            for (int j = 0; j < tempList.get(i).length; j++) {
                int serialPort = service.serialList.get(i);
                int global_Ptr = tempList.get(i)[j];
                // The top byte of each entry is dropped and bits 8 to 23 select the device. For
                // example, 0x12800300 gives deviceId 0x800300 and short port (short)0x8003 =
                // -32765. Ports at or above 0x8000 wrap negative, which is why the 0x80xx cases
                // are negative.
                int deviceId = global_Ptr & 0xffffff;
                short shortPort = (short) (deviceId >> 8);
                // shortPortMap holds one device per short port, while portMap is keyed by the full
                // 24-bit deviceId, so several ids can share one device. Unlisted ports are
                // skipped.
                switch (shortPort) {
                    case -32767: {
                        Context context = service.getApplicationContext();
                        // Double-checked creation means initConfig and initState run only once,
                        // when the instance is first created.
                        if (Port8001Device.instance == null) {
                            synchronized (Port8001Device.class) {
                                if (Port8001Device.instance == null) {
                                    Port8001Device.instance = new Port8001Device(context);
                                    Port8001Device.instance.initConfig();
                                    Port8001Device.instance.initState();
                                }
                            }
                        }
                        BaseDevice device = Port8001Device.instance;
                        service.shortPortMap.put((short) -32767, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32765: {
                        // TPMS胎压检测，首次创建时启动定时检测
                        Context context = service.getApplicationContext();
                        // The detection executor starts only when the singleton is first created,
                        // so a rebuild never schedules a second task. The first run comes after 10
                        // ms, and each later run 2000 ms after the previous one ends.
                        if (BleDeviceHandler.instance == null) {
                            synchronized (BleDeviceHandler.class) {
                                if (BleDeviceHandler.instance == null) {
                                    BleDeviceHandler.instance = new BleDeviceHandler(context);
                                    BleDeviceHandler tpms = BleDeviceHandler.instance;
                                    if (tpms.detectExecutor == null) {
                                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                                                new NamedThreadFactory("TPMSDetect"));
                                        tpms.detectExecutor = executor;
                                        executor.scheduleWithFixedDelay(new TpmsDetectTask(tpms),
                                                10L, 2000L, TimeUnit.MILLISECONDS);
                                    }
                                }
                            }
                        }
                        BaseDevice bleDeviceHandler = BleDeviceHandler.instance;
                        service.shortPortMap.put((short) -32765, bleDeviceHandler);
                        bleDeviceHandler.setSupport(deviceId);
                        // Of all the devices, only this one is also bound to the serial port and
                        // the raw config entry.
                        bleDeviceHandler.bindSerial(serialPort, global_Ptr);
                        service.portMap.put(deviceId, bleDeviceHandler);
                        break;
                    }
                    case -32764: {
                        // GAS传感器检测，首次创建时启动定时检测
                        Context context = service.getApplicationContext();
                        // This uses the same once-only pattern: a single GASDetect thread, a 10 ms
                        // initial delay and 2000 ms between runs.
                        if (DeviceProtocol.instance == null) {
                            synchronized (DeviceProtocol.class) {
                                if (DeviceProtocol.instance == null) {
                                    DeviceProtocol.instance = new DeviceProtocol(context);
                                    DeviceProtocol gas = DeviceProtocol.instance;
                                    if (gas.detectExecutor == null) {
                                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                                                new NamedThreadFactory("GASDetect"));
                                        gas.detectExecutor = executor;
                                        executor.scheduleWithFixedDelay(new GasDetectTask(gas),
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
                        // This uses the same once-only pattern for the TEMPSENSORDetect thread.
                        if (TemperatureStateHandler.instance == null) {
                            synchronized (TemperatureStateHandler.class) {
                                if (TemperatureStateHandler.instance == null) {
                                    TemperatureStateHandler.instance = new TemperatureStateHandler(context);
                                    TemperatureStateHandler tempSensor = TemperatureStateHandler.instance;
                                    if (tempSensor.detectExecutor == null) {
                                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                                                new NamedThreadFactory("TEMPSENSORDetect"));
                                        tempSensor.detectExecutor = executor;
                                        executor.scheduleWithFixedDelay(new TempSensorDetectTask(tempSensor),
                                                10L, 2000L, TimeUnit.MILLISECONDS);
                                    }
                                }
                            }
                        }
                        BaseDevice temperatureStateHandler = TemperatureStateHandler.instance;
                        service.shortPortMap.put((short) -32763, temperatureStateHandler);
                        temperatureStateHandler.setSupport(deviceId);
                        service.portMap.put(deviceId, temperatureStateHandler);
                        break;
                    }
                    case -32762: {
                        BaseDevice device = Port8006Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32762, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32761: {
                        BaseDevice device = Port8007Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32761, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32756: {
                        BaseDevice device = Port800CDevice.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32756, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32752: {
                        BaseDevice device = Port8010Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32752, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case -32747: {
                        BaseDevice device = Port8015Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) -32747, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 11: {
                        BaseDevice device = Port11Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 11, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 15: {
                        BaseDevice device = Port15Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 15, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 26: {
                        BaseDevice device = Port26Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 26, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 50:
                    // Ports 50 and 66 both resolve to Port50Device under short key 50; portMap
                    // still records each full deviceId.
                    case 66: {
                        // 66与50共用同一个设备，均登记在50下
                        BaseDevice device = Port50Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 50, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 51: {
                        BaseDevice device = Port51Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 51, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 54: {
                        BaseDevice device = Port54Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 54, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 62: {
                        BaseDevice device = Port62Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 62, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 69: {
                        BaseDevice device = Port69Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 69, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 71: {
                        BaseDevice device = Port71Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 71, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 72: {
                        BaseDevice device = Port72Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 72, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 74: {
                        BaseDevice device = Port74Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 74, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 75: {
                        BaseDevice device = Port75Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 75, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 76: {
                        BaseDevice device = Port76Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 76, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 77: {
                        BaseDevice device = Port77Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 77, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 78: {
                        IndexDevice indexDevice = IndexDevice.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 78, indexDevice);
                        indexDevice.setSupport(deviceId);
                        // buildDeviceTree runs on every registration, not only when the instance
                        // is first created.
                        indexDevice.buildDeviceTree();
                        service.portMap.put(deviceId, indexDevice);
                        break;
                    }
                    case 81: {
                        BaseDevice device = Port81Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 81, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 82: {
                        BaseDevice device = Port82Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 82, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 83: {
                        BaseDevice device = Port83Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 83, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 85: {
                        BaseDevice device = Port85Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 85, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 86: {
                        BaseDevice device = Port86Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 86, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 89: {
                        BaseDevice device = Port89Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 89, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 91: {
                        BaseDevice device = Port91Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 91, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 92: {
                        BaseDevice device = Port92Device.getInstance(service.getApplicationContext());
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
                        // The held check keeps repeated rebuilds from stacking acquisitions on the
                        // wake lock.
                        if (!service.wakeLock.isHeld()) {
                            int logLevel = LogUtil.logLevel;
                            service.wakeLock.acquire();
                        }
                        break;
                    }
                    case 108: {
                        BaseDevice device = Port108Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 108, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 111: {
                        BaseDevice device = Port111Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 111, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 112: {
                        BaseDevice device = Port112Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 112, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    case 255: {
                        BaseDevice device = Port255Device.getInstance(service.getApplicationContext());
                        service.shortPortMap.put((short) 255, device);
                        device.setSupport(deviceId);
                        service.portMap.put(deviceId, device);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // When state is 0 and no port 78 was configured, a default IndexDevice is added. 19968 is
        // 0x4E00, whose short port is 0x4E = 78. A configured port 78 always takes precedence.
        if (GlobalState.state == 0 && !service.shortPortMap.containsKey((short) 78)) {
            IndexDevice indexDevice = IndexDevice.getInstance(service.getApplicationContext());
            service.shortPortMap.put((short) 78, indexDevice);
            indexDevice.setSupport(19968);
            indexDevice.buildDeviceTree();
            service.devicePorts.put(19968, null);
            service.portMap.put(19968, indexDevice);
        }
        // Binding runs only after every table has been filled.
        service.bindDevices(service.serialList, service.deviceConfigs);
        MediaManager.getInstance().scanVolumes();
        // 初始化大包升级参数
        LargePackManager manager = LargePackManager.getInstance();
        manager.context = service.getBaseContext();
        // Upgrade files go to the tbbpower folder under the app's external firmware directory.
        String filePath = manager.context.getExternalFilesDir("firmware").getPath() + "/tbbpower";
        manager.downloadDir = filePath;
        LogUtil.logInfo("LargePackManager",
                MessageBuilder.create("init exactSysFile-filePath:").append(manager.downloadDir).toString());
        // Status and result paths are set only while the service exists and only for device types
        // 0 and 1; otherwise the earlier values remain.
        if (MainService.getInstance() != null) {
            manager.deviceType = GlobalState.state;
            if (manager.deviceType == 0) {
                manager.statusFile = "/private/updateType";
                manager.resultFile = "/private/updateFilePath";
            } else if (manager.deviceType == 1) {
                manager.statusFile = "/mnt/private/updateType";
                manager.resultFile = "/mnt/private/updateFilePath";
            }
        }
        // The listener is replaced on each init, and progress is dropped while service.callback is
        // null.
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
        try {
            // A pending upgrade needs both a non-empty status file and a recorded source path. It
            // runs on its own thread so this handler is not blocked.
            if (!TextUtils.isEmpty(FileUtil.readFile(checkManager.statusFile))) {
                String sysFile = FileUtil.readFile(checkManager.resultFile);
                if (!TextUtils.isEmpty(sysFile)) {
                    new Thread(new LargePackUpgradeTask(checkManager, sysFile)).start();
                }
            }
        } catch (Exception e) {
            // A read failure here only skips the pending-upgrade check.
            ErrorLogger.logError(e, MessageBuilder.create("checkLargePackUpdate error:"), "LargePackManager");
        }
    }
}
