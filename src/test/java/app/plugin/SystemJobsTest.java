/*
 * Exercises BootPlugin's system jobs through the example host: settings, backlight and buzzer
 * files, storage listings, the activity watchdog, power-key and media broadcasts, and the power
 * key sent on a touch after screen-off. Each test calls start first, which resets two singletons,
 * runs openComAdapter and setCallback, and returns a new temporary folder. call then sends one
 * method line and takes its reply from host.out. System properties (mid.sysfs, mid.storage.root,
 * mid.proc.input, mid.dev.input) point the code at files and folders made on this machine.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.input.IInputManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.InputEvent;
import android.view.KeyEvent;
import app.firmware.MediaManager;
import app.firmware.PeripheralManager;
import host.ExampleHost;
import host.Pty;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystem;

/** BootPlugin's system jobs through the example host, their files in folders of this machine. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    static final String COM = "com.tbbpower.plugin.method/com_lib ";
    final ExampleHost host = new ExampleHost();

    File start() throws Exception {
        // each test is a new process to Android: the singletons the service fills once start again
        PeripheralManager.mInstance = null;
        MediaManager.instance = null;
        host.start("app.plugin.BootPlugin");
        host.handle(COM + "openComAdapter {\"deviceValueList\":[0],\"deviceList\":[[\"3200\"]],"
                + "\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        host.handle(COM + "setCallback");
        // Each start makes a fresh folder, so files from one test do not show up in another.
        return Files.createTempDirectory("sys").toFile();
    }

    /** Sends "METHOD [JSON]" and gives the reply's JSON. */
    String call(String line) throws Exception {
        host.handle(COM + line);
        String reply = null;
        // The scan runs over a snapshot of host.out. It keeps the last line that begins with
        // "reply METHOD: ", where METHOD is the text before the first space, so a repeated method
        // yields its newest reply. The result is null if there is no reply. For example,
        // "screenBrightness" matches "reply screenBrightness: 120" and gives "120".
        for (String out : new ArrayList<>(host.out)) {
            if (out.startsWith("reply " + line.split(" ")[0] + ": ")) reply = out.substring(out.indexOf(": ") + 2);
        }
        return reply;
    }

    @Test
    public void settingsAreSetAndReadBack() throws Exception {
        start();
        // Each setter replies "true", and the matching getter then returns the value that was set,
        // as JSON text.
        assertEquals("true", call("settingScreenBrightness {\"brightness\":120}"));
        assertEquals("120", call("screenBrightness"));
        assertEquals("true", call("settingScreenBrightnessMode {\"brightnessMode\":1}"));
        assertEquals("1", call("screenBrightnessMode"));

        assertEquals("true", call("switchInput {\"inputmethod\":\"com.example.ime/.Ime\"}"));
        // Only the package part before the "/" of the component is returned, and it is a quoted
        // JSON string.
        assertEquals("\"com.example.ime\"", call("getDefaultInputMethodPkgName"));

        call("hiddenSystemDialog {\"hidden\":true}");
        // Hiding the system dialog shows up as two system properties: the power-off box is off and
        // transient bars are requested.
        assertEquals("false", SystemProperties.get("config.show_power_off_box"));
        assertEquals("true", SystemProperties.get("tbb.request_transient_bars"));

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        // The home activity is registered in Robolectric's package manager with a MAIN filter in
        // the LAUNCHER and DEFAULT categories. After setDefaultLauncher, that component is the
        // package's only preferred activity.
        shadowOf(pm).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        launcher.addCategory("android.intent.category.DEFAULT");
        shadowOf(pm).addIntentFilterForActivity(home, launcher);
        assertEquals("true", call("setDefaultLauncher {\"packageName\":\"com.example.home\"}"));
        List<ComponentName> preferred = new ArrayList<>();
        pm.getPreferredActivities(new ArrayList<>(), preferred, "com.example.home");
        assertEquals(Collections.singletonList(home), preferred);

        // the clock last: it moves Android's clock years ahead
        call("settingScreenTime {\"timeMillis\":1767225600000}");
        // The clock must land at or up to one minute after the requested 1767225600000 ms, which
        // leaves room for the time the call takes.
        long now = ShadowSystem.currentTimeMillis();
        assertTrue(String.valueOf(now), now >= 1767225600000L && now < 1767225660000L);
    }

    @Test
    public void backlightAndBuzzerFollowTheirFilesUnderMidSysfs() throws Exception {
        File sys = start();
        // The folder paths mirror class/disp/disp/attr and class/gpio_sw/PA12 under the folder
        // that mid.sysfs names.
        new File(sys, "class/disp/disp/attr").mkdirs();
        new File(sys, "class/gpio_sw/PA12").mkdirs();
        System.setProperty("mid.sysfs", sys.getPath());
        // For each control/query pair, the query reads "false" at first, "true" after turnOn true,
        // and "false" again after turnOn false.
        for (String[] job : new String[][]{{"controlOutScreen", "whetherOutScreen"}, {"controlBuzzer", "whetherBuzzer"}}) {
            assertEquals("false", call(job[1]));
            assertEquals("true", call(job[0] + " {\"turnOn\":true}"));
            assertEquals("true", call(job[1]));
            assertEquals("true", call(job[0] + " {\"turnOn\":false}"));
            assertEquals("false", call(job[1]));
        }
        // Once both jobs have been switched off, the data file under PA12 holds 0.
        assertEquals("0", new String(Files.readAllBytes(new File(sys, "class/gpio_sw/PA12/data").toPath())).trim());
    }

    @Test
    public void storageListsFilesOfATypeAndTheMountedFolders() throws Exception {
        File dir = start();
        for (String name : new String[]{"a.zip", "B.ZIP", "c.txt"}) new File(dir, name).createNewFile();
        // The extension match ignores case, so a.zip and B.ZIP are listed and c.txt is not. The
        // results are compared as sets because their order is not fixed.
        JSONArray files = new JSONArray(call("filepathList {\"filepath\":\"" + dir + "/\",\"fileType\":\".zip\"}"));
        assertEquals(new HashSet<>(Arrays.asList(dir + "/a.zip", dir + "/B.ZIP")),
                new HashSet<>(Arrays.asList(files.getString(0), files.getString(1))));

        File root = new File(dir, "storage");
        // Of the four folders under the root, only udisk and card are listed as mounts.
        for (String name : new String[]{"udisk", "card", "sdcard", "self"}) new File(root, name).mkdirs();
        System.setProperty("mid.storage.root", root.getPath());
        JSONArray mounts = new JSONArray(call("mountPathList"));
        assertEquals(2, mounts.length());
        assertEquals(new HashSet<>(Arrays.asList(root + "/udisk", root + "/card")),
                new HashSet<>(Arrays.asList(mounts.getString(0), mounts.getString(1))));
    }

    @Test
    public void theWatchdogRestartsTheActivityWhenHeartbeatsStop() throws Exception {
        start();
        // its first pass (after 1 s) arms it, each next one (every 15 s) restarts unless a heartbeat came
        call("enableExitTask {\"enable\":true}");
        // The heartbeat at 10 s keeps the activity running at 15 s. With no further heartbeat, by
        // 30 s the activity is finishing and its own component has been started again.
        idle(10);
        call("sendHeartbeat");
        idle(5);
        assertFalse(host.activity.isFinishing());
        idle(15);
        assertTrue(host.activity.isFinishing());
        assertEquals(host.activity.getComponentName(), shadowOf(host.activity).getNextStartedActivity().getComponent());
        // it restarts once, then stops
        idle(45);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    /**
     * Moves the main looper's clock ahead by this many seconds and runs the tasks that come due in
     * that span. This is how the watchdog's timers advance.
     */
    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void powerKeyAndMediaBroadcastsReachFlutter() throws Exception {
        start();
        host.handle("broadcast action.CUSTOM_KEY_HANDLER {\"power_key\":\"click\"}");
        // A power-key click becomes a powerButtonState call with state 1 on the a7_lib channel.
        assertTrue(host.out.contains("invoke com.tbbpower.plugin.method/a7_lib powerButtonState {\"state\":1}"));
        // The host is told of a usb volume at /storage/udisk, and the mount broadcast for that
        // path then reaches Flutter as updateMediaInfo with code 1 and type 0. JSON escapes the
        // slashes in the path.
        host.handle("volume /storage/udisk usb");
        host.handle("broadcast android.intent.action.MEDIA_MOUNTED {\"@data\": \"file:///storage/udisk\"}");
        assertTrue(host.out.contains("invoke com.tbbpower.plugin.method/a7_lib updateMediaInfo "
                + "{\"path\":\"\\/storage\\/udisk\",\"code\":1,\"type\":0}"));
    }

    @Test
    public void aSecondStartReportsAPowerKeyOnce() throws Exception {
        start();
        host.handle(COM + "openComAdapter {\"deviceValueList\":[0],\"deviceList\":[[\"3200\"]],"
                + "\"timeDeviceIdList\":[],\"picoDeviceIdList\":[],\"sysType\":1}");
        host.handle("broadcast action.CUSTOM_KEY_HANDLER {\"power_key\":\"click\"}");
        // After openComAdapter has run twice, one click is still reported exactly once.
        assertEquals(1, Collections.frequency(host.out,
                "invoke com.tbbpower.plugin.method/a7_lib powerButtonState {\"state\":1}"));
    }

    @Test
    public void aTouchAfterScreenOffSendsThePowerKey() throws Exception {
        Pty touch = new Pty("touch");
        File dir = Files.createTempDirectory("input").toFile();
        // event3 in the temporary folder links to a pseudo-terminal. The devices file follows the
        // /proc/bus/input/devices layout and names a gt9xxnew_ts touch screen whose handler is
        // event3.
        Files.createSymbolicLink(new File(dir, "event3").toPath(), new File(touch.path).toPath());
        File devices = new File(dir, "devices");
        Files.write(devices.toPath(), ("I: Bus=0018 Vendor=0000 Product=0000 Version=0000\nN: Name=\"gt9xxnew_ts\"\n"
                + "H: Handlers=event3\n\n").getBytes());
        System.setProperty("mid.proc.input", devices.getPath());
        System.setProperty("mid.dev.input", dir + "/");
        // Android's input service: the keys injected
        List<KeyEvent> keys = Collections.synchronizedList(new ArrayList<>());
        // Android's input service is replaced by a binder whose injectInputEventToTarget records
        // each event and reports success.
        ShadowServiceManager.addBinderService("input", IInputManager.class, new IInputManager.Default() {
            @Override
            public boolean injectInputEventToTarget(InputEvent event, int mode, int uid) {
                keys.add((KeyEvent) event);
                return true;
            }
        });
        start();
        host.handle("broadcast android.intent.action.SCREEN_OFF");
        // Screen-off alone injects nothing. A single byte on the touch line then yields exactly a
        // power-key down followed by an up.
        assertTrue(keys.isEmpty());
        touch.send(new byte[]{1});
        Pty.await(() -> keys.size() == 2);
        assertEquals(KeyEvent.KEYCODE_POWER, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
    }
}
