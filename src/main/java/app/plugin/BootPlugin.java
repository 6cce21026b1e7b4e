/*
 * Bridges calls from a host channel to a bound MainService and sends the service's events back.
 * initChannels, reached through d, builds two method channels and one event channel. It registers
 * this object as the handler of both method channels and registers a receiver for
 * "action.MIDDLE_OPEN". Calls arrive in l, which dispatches on the call name, mostly to the
 * service field, and answers through replyResult on the main thread. The service field stays null
 * until "openComAdapter" binds MainService and ServiceConnector fills it in. Service callbacks
 * return through sendMethodEvent, sendEvent or dispatchBytes.
 */
package app.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mibebex.mid.service.MainService;

import callback.MediaCallback;
import f7.a_2;
import o7.c_2;
import o7.i_2;
import o7.j_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BootPlugin implements a_2, j_2.c_2, g7.a_2 {
    private j_2 methodChannel;
    private j_2 secondMethodChannel;
    private c_2 eventChannel;
    /**
     * Static and set by streamHandler's b, so every instance shares it; binaryData drops bytes
     * while it is still null.
     */
    private static c_2.b_2 eventSink;
    private Context context;

    private MiddleOpenReceiver bootReceiver;
    private ServiceConnection serviceConnection;
    /**
     * Static handler given to eventChannel: b stores the events object as eventSink, and a leaves
     * it as it is, so the last sink stays set.
     */
    private final static c_2.d_2 streamHandler = new c_2.d_2() {
        @Override
        public void b(Object arguments, c_2.b_2 events) {
            eventSink = events;
        }

        @Override
        public void a(Object arguments) {
        }
    };

    /**
     * Turns each "action.MIDDLE_OPEN" broadcast into a "middleOpenAction" call on methodChannel
     * with state false. Other actions and null intents are ignored, and any exception is printed
     * rather than thrown.
     */
    private class MiddleOpenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if ("action.MIDDLE_OPEN".equals(intent.getAction())) {
                        Log.d("++Tag++","middleOpenAction");
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("state", false);
                        sendMethodEvent("middleOpenAction", map);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 通过反射读取系统属性
    private String getSystemProperty(String key){
        // Calls the static get(String) of android.os.SystemProperties; the receiver passed to
        // invoke is ignored for a static method. Any reflection failure is printed and gives "",
        // the same result as an unset key.
        String value = "";
        try {
            @SuppressLint("PrivateApi") Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            //得到get方法
            Method getMethod = systemProperties.getMethod("get", new Class[]{String.class});
            value = (String)(getMethod.invoke(systemProperties, new Object[]{key}));

            return value;
        }catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {//异常处理
            e.printStackTrace();
        }
        return "";
    }

    // 通过反射写入系统属性
    public void setSystemProperty(String key, String value) {
        // Uses the same path through set(String, String); failures are only printed, so callers
        // get no sign that the write did not happen.
        try {
            @SuppressLint("PrivateApi") Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            //得到set方法
            Method setMethod = systemProperties.getMethod("set", new Class[]{String.class, String.class});
            setMethod.invoke(systemProperties, key, value);
        }catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {//异常处理
            e.printStackTrace();
        }

    }

    /**
     * Both method channels use this object as handler, so l serves calls arriving under either
     * name. Until this runs, methodChannel and secondMethodChannel are null and the senders below
     * cannot be used.
     */
    private void initChannels(o7.b_2 messenger, Context context) {
        this.methodChannel = new j_2(messenger, "com.tbbpower.plugin.method/com_lib");
        this.secondMethodChannel = new j_2(messenger, "com.tbbpower.plugin.method/a7_lib");
        this.eventChannel = new c_2(messenger, "com.tbbpower.plugin.event/com_lib");
        // context must be stored before registerBootReceiver, which registers the receiver on it.
        this.context = context;
        methodChannel.e(this);
        secondMethodChannel.e(this);
        eventChannel.d(streamHandler);
        registerBootReceiver();
    }


    /**
     * Static, and reached only through dispatchBytes, which runs it on the main thread.
     */
    private static void binaryData(byte[] data) {
        if (eventSink != null) {
            eventSink.a(data);
        }
    }


    private boolean isBootCompleted() {
        // Only the exact string "1" counts; the "" returned on a failed read or an unset property
        // counts as not completed.
        if ("1".equals(getSystemProperty("sys.boot_completed"))) {
            Log.d("++Tag++", "BOOT_COMPLETED was already sent");
            return true;
        } else {
            Log.d("++Tag++", "BOOT_COMPLETED not yet");
            Log.d("++Tag++", Thread.currentThread().getName());
        }
        return false;
    }


    @Override
    public void d(a_2.b_2 binding) {
        // Attach entry point: passes binding.b() as the messenger and binding.a() as the context
        // to initChannels.
        initChannels(binding.b(), binding.a());
    }


    @Override
    public void l(i_2 call, j_2.d_2 result) {
        // Null arguments become an empty map, so every lookup returns null; a case that casts a
        // missing key to boolean or int then throws a NullPointerException.
        Map<String, Object> arg = call.b != null ? (Map<String, Object>)call.b : new HashMap<>();

        Object data = null;

        // Set only by the default branch, so unknown names are answered with result.c() instead of
        // a value.
        boolean returnImmediately = false;

        switch (call.a) {
            case "getDefaultInputMethodPkgName":
                data = service.getDefaultInputMethodPkgName();
                break;
            case "disableSystemSleep":
                boolean isDisableSystemSleep = (boolean)arg.get("disable");
                service.setSystemSleepDisabled(isDisableSystemSleep);
                data = true;
                break;
            case "setReceiveDataWhiteMap":
                // Keys are kept as given, and each Integer id is narrowed with shortValue: 70000
                // becomes 4464 (70000 - 65536) and 65535 becomes -1.
                HashMap<Integer, List<Integer>> whiteListMap = (HashMap<Integer, List<Integer>>)arg.get("whiteListMap");

                HashMap<Integer, List<Short>> whiteListIdsMap = new HashMap<>();
                for (HashMap.Entry<Integer, List<Integer>> entry : whiteListMap.entrySet()) {
                    List<Short> whiteList = new ArrayList<>();
                    for (int i = 0; i < entry.getValue().size(); i++) {
                        whiteList.add(Short.valueOf(entry.getValue().get(i).shortValue()));
                    }
                    whiteListIdsMap.put(entry.getKey(), whiteList);
                }
                service.setWhiteList(whiteListIdsMap);
                data = new HashMap<String, Object>();
                break;
            case "mountPathList":
                data = service.getExternalStorageList();
                break;
            case "filepathList":
                data = service.getFilepathList((String) arg.get("filepath"), (String) arg.get("fileType"));
                break;
            //打开远程设备服务
            case "openComAdapter":
                if (!isBootCompleted()) {
                    setSystemProperty("service.bootanim.exit", "1");
                }
                // No reply is sent here: ServiceConnector answers this result later, through
                // PostConnectTask after connecting or directly on disconnect.
                bindMainService(arg, result);
                // The thread is created once and then kept. onServiceConnected posts
                // PostConnectTask to bootHandler, so the handler must exist before that callback
                // runs.
                if (bootHandler == null) {
                    HandlerThread handlerThread = new HandlerThread("BootHandlerThread");
                    handlerThread.start();
                    bootHandler = new Handler(handlerThread.getLooper());
                }
                return;
            case "buildDisplay":
                data = Build.DISPLAY;
                break;
            case "comAdapterVersion":
                data = service.getVersion();
                break;
            //屏幕亮度查询接口 int
            case "screenBrightness":
                int light = service.getSystemBrightness();
                data = light;
                break;
            case "settingScreenTime":
                final Long timeMillis = (Long) arg.get("timeMillis");
                service.setSystemTime(timeMillis);
                data = true;
                break;
            case "screenBrightnessMode":
                int displayMode = service.getSystemBrightnessMode();
                data = displayMode;
                break;
            case "whetherOutScreen":
                boolean outscreen = service.isLcdBacklightOn();
                data = outscreen;
                break;
            //是否打开蜂鸣器
            case "whetherBuzzer":
                boolean beep = service.isPa12High();
                data = beep;
                break;
            //传输数据
            case "postValue":
                postValue(arg);
                data = new HashMap<String, Object>();
                break;
            case "closeComAdapter":
                data = new HashMap<String, Object>();
                break;
            case "setDefaultLauncher":
                data = service.setDefaultLauncher((String) arg.get("packageName"));
                break;
            //重启应用接口
            case "rebootActivity":
                restartActivity();
                data = new HashMap<String, Object>();
                break;
            //心跳设置
            case "sendHeartbeat":
                // Clearing exitArmed stops the next heartbeat run from restarting the activity.
                exitArmed = false;
                data = new HashMap<String, Object>();
                break;
            case "enableExitTask":
                boolean enable = (boolean) arg.get("enable");
                // The first heartbeat run comes 1 s after enabling. Disabling removes only the
                // current heartbeatTask from mainHandler.
                if (enable) {
                    startHeartbeat();
                    mainHandler.postDelayed(heartbeatTask, 1000);
                } else {
                    mainHandler.removeCallbacks(heartbeatTask);
                }
                data = new HashMap<String, Object>();
                break;
            //设置屏幕亮度值接口 int
            case "settingScreenBrightness":
                final int brightness = (int) arg.get("brightness");
                service.setBrightness(brightness);
                data = true;
                break;
            //设置屏幕亮度模式接口 int
            case "settingScreenBrightnessMode":
                final int brightnessMode = (int) arg.get("brightnessMode");
                service.setBrightnessMode(brightnessMode);
                data = true;
                break;
            //控制蜂鸣器接口
            case "controlBuzzer":
                boolean isBeep = (boolean) arg.get("turnOn");
                data = service.setGpioState(isBeep);
                break;
            case "controlOutScreen":
                boolean isOutMachine = (boolean) arg.get("turnOn");
                data = service.setLcdBacklight(isOutMachine);
                break;
            //重启接口
            case "reboot":
                boolean isReboot = (boolean) arg.get("recovery");
                service.reboot(isReboot);
                data = true;
                break;
            //关机接口
            case "shutdown":
                // This case and the OTA, lock screen, unmount and update cases start a new thread
                // for the service call. They reply at once with true or an empty map, without
                // waiting for the result.
                new Thread(this::shutdownDevice).start();
                data = true;
                break;
            //ota升级接口
            case "otaSystem":
                String path = (String) arg.get("filepath");
                new Thread(() -> deletePath(path)).start();
                data = new HashMap<String, Object>();
                break;
            //查询用户进程是否打开
            case "getRunningAppProcessInfo":
                String processName = (String) arg.get("processName");
                boolean process = service.isApplicationLive(processName);
                data = process;
                break;
            //锁屏指令
            case "lockScreen":
                new Thread(this::lockScreen).start();
                Date lockScreenTime = new Date();//获取锁屏的当前时间
                data = true;
                break;
            case "hiddenSystemDialog":
                boolean hidden = (boolean) arg.get("hidden");
                service.setShowPowerOffBox(hidden);
                service.setTransientBars(hidden);
                data = true;
                break;
            //解绑挂载盘路径
            case "unmountPath":
                String unmountPath = (String) arg.get("unmountPath");
                new Thread(() -> unmount(unmountPath)).start();
                data = new HashMap<String, Object>();
                break;
            //应用更新接口
            case "updateApp":
                String  filepath = (String) arg.get("filepath");
                new Thread(() -> scanPath(filepath)).start();
                data = new HashMap<String, Object>();
                break;
            //adb shell cmd 指令接口
            case "adbShell":
                final List<String> cmdList = (List<String>) arg.get("cmdList");
                final String[] cmdArr = cmdList.toArray(new String[cmdList.size()]);
                final boolean isLong = false;
                // With isLong false, execCommand starts the command on a new thread and returns
                // null, so the reply carries no output.
                final String execCommandResult = execCommand(cmdArr, isLong);
                data = execCommandResult;
                break;
            //更新开机动画和开机logo
            case "updateBootFile":
                List<String> updateBootList = (List<String>) arg.get("filepathList");
                for (String updateBootFilePath : updateBootList) {
                    // Only the file name suffix picks the target; paths that end in neither suffix
                    // are skipped.
                    if (updateBootFilePath.endsWith("bootanimation.zip")) {
                        service.setBootAnimation(updateBootFilePath);
                    } else if (updateBootFilePath.endsWith("bootlogo.bmp")) {
                        service.setBootLogo(updateBootFilePath);
                    }
                }
                data = new HashMap<String, Object>();
                break;
            //更新TPMS连接状态
            case "updateTPMSConnectState":
                // The try keeps a throwing service call from escaping; the call still gets an
                // empty map.
                try {
                    if (service != null) {
                        service.setDeviceOutput(6, 0x800300, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data = new HashMap<String, Object>();
                break;
            //数据库启动接口
            case "startDataBase":
                // These two cases return here because startDataBase and handleInputMethod send
                // their own reply through replyResult.
                startDataBase(arg, result);
                return;
            //输入法选择
            case "switchInput":
                handleInputMethod(arg, result);
                return;
            case "startFirmwareUpdate":
                startFirmwareBurn(arg);
                data = new HashMap<String, Object>();
                break;
            case "setCallback":
                registerMediaCallback();
                return;
            default:
                returnImmediately = true;
        }

        if (returnImmediately) {
            result.c();
        } else {
            replyResult(result, data);
        }
    }

    /**
     * Armed by each heartbeat run and cleared by "sendHeartbeat". Example: enable at t=0, and the
     * run at 1 s arms it; if no heartbeat arrives before the run at 16 s, that run restarts the
     * activity and stops rescheduling.
     */
    private boolean exitArmed = false;

    /**
     * Only builds heartbeatTask; the caller schedules it. A run that finds exitArmed set restarts
     * the activity and stops. Otherwise it arms the flag, sends message 10086, which MainHandler
     * drops, and reposts itself 15 s later.
     */
    private void startHeartbeat() {
        heartbeatTask = null;
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                if (exitArmed) { // 重启应用
                    restartActivity();
                    exitArmed = false;
                    return;
                } else {
                    exitArmed = true;
                }
                mainHandler.sendEmptyMessage(10086);
                mainHandler.postDelayed(this, 15 * 1000);
            }
        };
    }

    private void startFirmwareBurn(Map<String, Object> arg) {
        // All six keys must be present with matching types; the casts throw on a missing value
        // before service is checked for null.
        int deviceId = (int) arg.get("deviceID");
        int dataLength = (int) arg.get("packageCount");
        boolean isForced = (boolean) arg.get("isForce");
        byte[] bin = (byte[])arg.get("firmData");
        byte[] md5 = (byte[])arg.get("md5");
        int type = (int) arg.get("burnType");
        if (service != null) {
            service.startFirmwareUpdate(type, deviceId, isForced, bin, md5, dataLength);
        }
    }

    /**
     * Replies false when no service is bound, and otherwise with the service's own answer.
     */
    private void handleInputMethod(Map<String, Object> arg, j_2.d_2 result) {
        final String inputMethod = (String) arg.get("inputmethod");
        boolean selectInput = false;
        if (service != null) {
            selectInput = service.setDefaultInputMethod(inputMethod);
        }
        replyResult(result, selectInput);
    }

    private void startDataBase(Map<String, Object> arg, j_2.d_2 result) {
        List<Integer> dataBaseFormCodeList = (List<Integer>) arg.get("dataBaseFormCode");

        // The list's Integers are unboxed one by one into an int array; a null element throws.
        int[] dataBaseFormCode = new int[dataBaseFormCodeList.size()];
        for (int i = 0; i < dataBaseFormCodeList.size(); i++) {
            dataBaseFormCode[i] = dataBaseFormCodeList.get(i);
        }

        // The reply is initPort()'s value, or -2 when no service is bound.
        int startResult = -2;
        if (service != null) {
            startResult = service.initPort();
        } else {
            startResult = -2;
        }
        replyResult(result, startResult);
    }

    /**
     * Package-private so that ServiceConnector and PostConnectTask can reply; each reply passes
     * through runOnMain.
     */
    final void replyResult(j_2.d_2 result, Object data) {
        runOnMain(() -> result.a(data));
    }

    /**
     * Media state changes go to "updateMediaInfo" and key actions to "powerButtonState" on
     * secondMethodChannel. BLE events and both progress kinds go to methodChannel, and non-null
     * byte arrays go to eventSink. service must be non-null: this is called from
     * onServiceConnected and from "setCallback".
     */
    final void registerMediaCallback() {
        MediaCallback mediaCallback = new MediaCallback() {
            @Override
            public void onMediaStateChanged(int bolumIndex, String audioName, int duration) {
                notifyMediaUpdate(bolumIndex, audioName, duration);
            }

            @Override
            public void onSendData(byte[] bytes) {
                if (bytes != null) {
                    dispatchBytes(bytes);
                }
            }

            @Override
            public void onEvent(int deviceId) {
                notifyBleState(deviceId);
            }


            @Override
            public void onKeyAction(int deviceId) {
                sendState(deviceId);
            }

            @Override
            public void onPushProgress(int deviceId, byte deviceType, int deviceState, int errorCode, int progress) {
                notifyFirmProgress(deviceId, deviceType, deviceState, errorCode, progress);
            }

            @Override
            public void onUpgradeProgress(int state, byte key, int index, int len, int size) {
                // Reuses notifyFirmProgress, so state lands in "type", key in "oneByte", index in
                // "state", len in "errorCode" and size in "value".
                notifyFirmProgress(state, key, index, len, size);
            }

            @Override
            public void onRawData(byte[] bytes) {
                if (bytes != null) {
                    dispatchBytes(bytes);
                }
            }
        };

        service.setCallback(mediaCallback);
    }

    private void bindMainService(Map<String, Object> arg, j_2.d_2 result) {
        // deviceValueList and deviceList are read in parallel by index, so deviceList needs at
        // least as many entries as deviceValueList.
        List<Integer> serList = (List<Integer>) arg.get("deviceValueList");
        List<List<String>> devList = (List<List<String>>) arg.get("deviceList");
        List<Integer> timeDeviceIds = (List<Integer>) arg.get("timeDeviceIdList");
        List<Integer> picoDeviceIds = (List<Integer>) arg.get("picoDeviceIdList");
        int sysType = (int) arg.get("sysType");
        Intent serviceIntent = new Intent(context, MainService.class);
        serviceIntent.putExtra("sysType", sysType); //启动服务需要传入的参数

        // The cast needs the list to be an ArrayList.
        serviceIntent.putIntegerArrayListExtra("serList", (ArrayList<Integer>)serList);
        for (int i = 0; i < serList.size(); i++) {
            List<String> devItem = devList.get(i);
            String[] devString = devItem.toArray(new String[devItem.size()]);
            int[] devInt = new int[devString.length];
            for (int j = 0; j < devString.length; j++) {
                // Each string is parsed as base 16: deviceValueList [3] with deviceList
                // [["1A","FF"]] adds the extra "devList3" = {26, 255}.
                devInt[j] = Integer.parseInt(devString[j], 16);
            }
            serviceIntent.putExtra("devList" + serList.get(i), devInt);
        }
        Log.d("openComAdapter", serList.toString());
        ServiceConnection sc = new ServiceConnector(this, timeDeviceIds, picoDeviceIds, result);
        // The old connection is unbound first so that only one ServiceConnector is kept. The new
        // one is stored only if bindService reports success.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (context.bindService(serviceIntent, sc, Context.BIND_AUTO_CREATE)) {
            serviceConnection = sc;
        }
        // The service is started as well as bound, so it keeps running after an unbind until it is
        // stopped.
        context.startService(serviceIntent);
    }

    private void sendState(int deviceId) {
        Map<String, Object> map = new HashMap<>();
        map.put("state", deviceId);
        sendEvent("powerButtonState", map);
    }

    private void notifyBleState(int deviceId) {
        Map<String, Object> map = new HashMap<>();
        map.put("state", deviceId);
        sendMethodEvent("deviceBleConnectState", map);
    }

    private void notifyFirmProgress(int deviceId, byte deviceType, int deviceState, int errorCode, int progress) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", deviceId);
        map.put("value", progress);
        map.put("state", deviceState);
        map.put("errorCode", errorCode);
        // Masking turns the signed byte into 0..255, so -1 becomes 255.
        map.put("oneByte", deviceType & 0xFF);

        sendMethodEvent("deviceFirmProgress", map);
    }

    private void notifyMediaUpdate(int index, String title, int time) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("path", title);
        map.put("code", time);
        map.put("type", index);

        sendEvent("updateMediaInfo", map);
    }

    private void dispatchBytes(byte[] bytes) {
        runOnMain(() -> binaryData(bytes));
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once. On any other thread it travels as the obj
        // of a message with what 0, and mainHandler runs it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            Message msg = Message.obtain();
            msg.obj = runnable;
            mainHandler.sendMessage(msg);
        }
    }

    private void notifySecond(String key, Object value) {
        secondMethodChannel.c(key, value);
    }

    /**
     * sendEvent targets secondMethodChannel and sendMethodEvent targets methodChannel; both defer
     * the send to the main thread.
     */
    private void sendEvent(String key, Object value) {
        runOnMain(() -> notifySecond(key, value));
    }

    private void notifyMain(String key, Object value) {
        methodChannel.c(key, value);
    }

    private void sendMethodEvent(String key, Object value) {
        runOnMain(() -> notifyMain(key, value));
    }

    /**
     * Set and cleared by ServiceConnector. The helpers below and many switch cases call it with no
     * null check.
     */
    MainService service;

    private void scanPath(String filepath) {
        service.installApk(filepath);
    }
    private void deletePath(String path) {
        service.installLargePack(new File(path));
    }



    private void lockScreen() {
        service.simulatePowerKey();
    }


    private void unmount(String unmountPath) {
        service.mediaSafeExit(unmountPath);
    }

    /**
     * Created in the "openComAdapter" case; ServiceConnector posts the delayed first reply to it.
     */
    Handler bootHandler;

    private void shutdownDevice() {
        service.shutdown();
    }


    private void runCommand(String[] cmdArr) {
        execShell(cmdArr);
    }

    /**
     * Writes the bytes with writeDevice(value, 0) and forwards any non-null answer to eventSink;
     * the call itself is answered with an empty map.
     */
    public void postValue(Map<String, Object> arg) {
        byte[] value = (byte[]) arg.get("value");
        if (service != null) {
            byte[] receiveData = service.writeDevice(value, 0);
            if (receiveData != null) {
                // 回复数据
                dispatchBytes(receiveData);
            }
        }
    }

    /**
     * Runs the Runnable carried in msg.obj and drops heartbeat messages with what 10086.
     * Exceptions thrown by the runnable are logged under "COM", not rethrown.
     */
    protected static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10086) {
                return;
            }
            Runnable r = (Runnable) msg.obj;
            if (r instanceof Activity && ((Activity) r).isFinishing()) {
                return;
            }
            try {
                r.run();
            } catch (Throwable e) {
                Log.d("COM", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Only isLong true runs the command on the caller's thread and returns execShell's result.
     * Otherwise it starts a thread and returns null at once.
     */
    private String execCommand(String[] cmdArr, boolean isLong) {
        if (isLong) {
            return execShell(cmdArr);
        }
        new Thread(() -> runCommand(cmdArr)).start();
        return null;
    }

    /**
     * Reads the process's standard output byte by byte until end of stream and only logs it. It
     * returns null on completion or the IOException message on failure; the process is destroyed
     * in finally.
     */
    private String execShell(String[] cmd) {
        Process process = null;
        InputStream inputStream = null;
        ByteArrayOutputStream output = null;

        try {
            output = new ByteArrayOutputStream();
            process = new ProcessBuilder(cmd).start();
            output.write('/');
            inputStream = process.getInputStream();
            int read;
            while ((read = inputStream.read()) != -1) {
                output.write(read);
            }
            byte[] bytes = output.toByteArray();
            Log.i("++Tag++", "resultString-------->>>" + new String(bytes, "Utf-8"));
            output.close();
        } catch (IOException e) {
            Log.i("++Tag++", "指令无效！！！");
            return e.getMessage();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    return e.getMessage();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return null; //必须成功才会 return
    }

    private void restartActivity() {
        // The heartbeat is stopped first so that it cannot fire again during the restart.
        mainHandler.removeCallbacks(heartbeatTask);

        // Needs activity set by a. The activity finishes, relaunches with its own intent, and the
        // transition animation is turned off.
        activity.finish();
        Intent restartIntent = activity.getIntent();
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(restartIntent);
        activity.overridePendingTransition(0, 0);
    }

    private Activity activity;

    @Override
    public void a(g7.c_2 binding) {
        // Stored from binding.d(); restartActivity depends on it.
        activity = binding.d();
    }

    private Runnable heartbeatTask;
    public final String heartbeatWhat = "10086";
    /**
     * Static and bound to the main looper, so runOnMain and the heartbeat share one queue across
     * all instances.
     */
    private static final MainHandler mainHandler = new MainHandler(Looper.getMainLooper());

    @Override
    public void b(g7.c_2 binding) {

    }

    @Override
    public void z(a_2.b_2 binding) {
        // Undoes initChannels: both method-channel handlers are cleared, the service is unbound
        // and the receiver is unregistered.
        methodChannel.e(null);
        secondMethodChannel.e(null);
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (bootReceiver != null) {
            context.unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
    }

    @Override
    public void c() {

    }

    @Override
    public void e() {

    }

    /**
     * Called from initChannels; z unregisters the receiver again.
     */
    private void registerBootReceiver() {
        bootReceiver = new MiddleOpenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.MIDDLE_OPEN");
        context.registerReceiver(bootReceiver, filter);
    }
}
