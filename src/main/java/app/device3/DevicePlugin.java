/*
 * Exposes device queries and actions to callers over a j_2 object that initialize creates under a
 * fixed name string, and pushes local broadcasts back out through the same object. Setup runs
 * through d, which hands the messenger and application context to initialize; a later stores the
 * activity that the wakelock calls need. Incoming calls land in l, which switches on the method
 * name and does one of four things: runs root checks, reports the SDK level, opens a system
 * settings screen, or toggles the keep-screen-on window flag. Broadcasts carrying the forward
 * action are repackaged as a map and sent out via channel.c on the main looper.
 */
package app.device3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import f7.a_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import o7.i_2;
import o7.j_2;

public class DevicePlugin implements a_2, j_2.c_2, g7.a_2 {
    private Activity activity;
    private Context context;


    private j_2 channel;

    /**
     * Runs each message's obj as a Runnable on the looper given at construction; a finishing
     * Activity that is also a Runnable is skipped, and any Throwable from the task is logged under
     * "COM" instead of propagating out of handleMessage.
     */
    protected static class MainThreadHandler extends Handler {
        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // obj must be a Runnable; runOnMainThread, the one place in this class that sends to
            // mainHandler, always sets one.
            Runnable o = (Runnable) msg.obj;
            if(o instanceof Activity && ((Activity) o).isFinishing()) {
                return;
            }
            try {
                o.run();
            } catch(Throwable ex) {
                Log.d("COM", ex.getMessage());
            }
        }
    }

    /**
     * Static, so every plugin instance shares one handler bound to the main looper.
     */
    private static MainThreadHandler mainHandler = new MainThreadHandler(Looper.getMainLooper());

    /**
     * Runs r synchronously when already on the main looper, otherwise queues it to mainHandler and
     * returns before it runs, so callers must not assume the task has finished.
     */
    private void runOnMainThread(Runnable r) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            Message msg = Message.obtain();
            msg.obj = r;
            mainHandler.sendMessage(msg);
        }
    }

    private void startSettingsActivity(String action) {
        Intent intent = new Intent(action);
        // The context here is the application context from initialize, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from outside an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Used by AdbForwardReceiver so channel.c is always called on the main looper, whichever
     * thread delivers the broadcast.
     */
    private void dispatchToChannelOnMain(String channelMethod, Object arguments) {
        runOnMainThread(() -> invokeChannelMethod(channelMethod, arguments));
    }

    private void invokeChannelMethod(String channelMethod, Object arguments) {
        channel.c(channelMethod, arguments);
    }


    /**
     * this.context must be set before registerAdbReceiver, which registers through it; a failure
     * there is only logged, so the channel stays set up even without the receiver.
     */
    private void initialize(o7.b_2 messenger, Context applicationContext) {
        j_2 channel = new j_2(
                messenger,
                "com.tbbpower.plugin.method/nativelib");
        this.channel = channel;

        this.context = applicationContext;
        channel.e(this);
        try{
            registerAdbReceiver();
        } catch (Throwable ex) {
            Log.d("ADB", ex.getMessage());
        }
    }

    @Override
    public void a(g7.c_2 binding) {
        // Stores the activity from the binding; isWindowSecure and the wakelock cases of l
        // dereference it, so they depend on this having run first.
        this.activity = binding.d();
    }
    @Override
    public void c() {
    }

    @Override
    public void e() {
    }

    @Override
    public void d(a_2.b_2 flutterPluginBinding) {
        final o7.b_2 messenger = flutterPluginBinding.b();
        final Context applicationContext = flutterPluginBinding.a();
        // Pulls the messenger and application context off the binding and runs the setup in
        // initialize.
        this.initialize(messenger, applicationContext);
    }

    @Override
    public void b(g7.c_2 binding) {
    }

    @Override
    public void z(a_2.b_2 binding) {
        // Passes null to channel.e where initialize passed this.
        channel.e(null);
    }

    // True while the activity window keeps the screen on
    private boolean isWindowSecure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Reports a device as rooted when any of three heuristics fires; isDeviceRooted evaluates them
     * in order and stops at the first true, so the process spawn in hasSuCommand only happens when
     * the two cheaper checks both return false.
     */
    public static class RootChecker {

        private static boolean hasTestKeys() {
            String buildTags = Build.TAGS;
            // A null TAGS counts as not rooted; for example "release-keys" gives false and
            // "test-keys" gives true.
            return buildTags != null && buildTags.contains("test-keys");
        }

        private static boolean hasSuBinary() {

            final String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                    "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

            for (String path : paths) {
                // Returns on the first path that exists, so later paths are not checked.
                if (new File(path).exists()) return true;
            }
            return false;
        }

        private static boolean hasSuCommand() {
            Process process = null;
            try {
                // Any output line from which counts as found; if the binary is absent or exec
                // fails, the catch returns false.
                process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which","su"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                return reader.readLine() != null;
            } catch (Throwable e) {
                return false;
            } finally {
                // Destroys the child process on every exit path, including after a successful
                // readLine.
                if(process != null) process.destroy();
            }
        }

        public static boolean isDeviceRooted() {
            return hasTestKeys() || hasSuBinary() || hasSuCommand();
        }
    }

    @Override
    public void l(i_2 call, j_2.d_2 result) {

        // Each handled case replies through result once and returns; any other method name falls
        // through to result.c().
        switch(call.a) {
            case "isDeviceRooted":
                result.a(RootChecker.isDeviceRooted());
                return;
            case "systemVersionNumber":
                // Sent as a string, so SDK 33 becomes "33".
                result.a(String.valueOf(Build.VERSION.SDK_INT));
                return;
            case "openSettings":
                String settingsAction = null;
                // call.b is treated as a String key; a key matching no case leaves settingsAction
                // null.
                switch ((String)call.b) {
                    case "main_setting":
                        settingsAction = Settings.ACTION_SETTINGS;
                        break;
                    case "wifi":
                        settingsAction = Settings.ACTION_WIFI_SETTINGS;
                        break;
                    case "bluetooth":
                        settingsAction = Settings.ACTION_BLUETOOTH_SETTINGS;
                        break;
                    case "security":
                        settingsAction = Settings.ACTION_SECURITY_SETTINGS;
                        break;
                    case "location":
                        settingsAction = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                        break;
                    case "date":
                        settingsAction = Settings.ACTION_DATE_SETTINGS;
                        break;
                    case "sound":
                        settingsAction = Settings.ACTION_SOUND_SETTINGS;
                        break;
                    case "display":
                        settingsAction = Settings.ACTION_DISPLAY_SETTINGS;
                        break;
                    case "data":
                        settingsAction = Settings.ACTION_DATA_ROAMING_SETTINGS;
                        break;
                    case "notification":
                        // Passed as a raw action string rather than a Settings constant.
                        settingsAction = "android.settings.NOTIFICATION_SETTINGS";
                        break;
                    case "setting":
                        settingsAction = Settings.ACTION_APPLICATION_SETTINGS;
                        break;
                }
                // Unknown keys open nothing, yet result.a(null) below still replies.
                if(settingsAction != null) {
                    startSettingsActivity(settingsAction);
                }

                result.a(null);
                return;
            case "wakelock":
                boolean enable = call.a("enable");
                boolean isWakeLockEnabled = isWindowSecure();
                // The flag is added or cleared only when it differs from the requested state, so
                // repeated calls with the same value change nothing.
                if(enable) {
                    if(!isWakeLockEnabled) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else {
                    if(isWakeLockEnabled) {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                result.a(null);
                return;
            case "wakelockIsEnabled":
                result.a(isWindowSecure());
                return;
        }
        result.c();
    }

    /**
     * Assigned once in registerAdbReceiver and kept for the plugin's lifetime.
     */
    private AdbForwardReceiver adbReceiver;
    private void registerAdbReceiver() {
        adbReceiver = new AdbForwardReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.ADB_FORWARD_MESSAGE");
        this.context.registerReceiver(this.adbReceiver, intentFilter);
    }
    /**
     * Turns each matching broadcast into a port/data map and sends it out through
     * dispatchToChannelOnMain; exceptions are logged under "ADB" and swallowed.
     */
    private class AdbForwardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    // Checked again inside onReceive even though the filter admits only this
                    // action.
                    if ("action.ADB_FORWARD_MESSAGE".equals(action)) {
                        Log.d("++Tag++", "action.ADB_FORWARD_MESSAGE");
                        String data = intent.getStringExtra("data");
                        // A missing port extra becomes 0 and a missing data extra becomes null;
                        // for example port 5555 and data "x" yield the map {port=5555, data="x"}.
                        int port = intent.getIntExtra("port", 0);
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("port", port);
                        arguments.put("data", data);
                        dispatchToChannelOnMain("adbForwardWCMMessageAction", arguments);
                    }
                }
            } catch (Exception ex) {
                Log.d("ADB", ex.getMessage());
            }
        }
    }
}
