/*
 * Drives DevicePlugin through the example host as text lines, and takes the host's last output
 * line as the answer. Each call puts the plugin's channel before a method name and an optional
 * argument. The tests cover the root check against Build.TAGS, the SDK level, settings intents,
 * the keep-screen-on window flag, the notImplemented fallback and a broadcast relayed to Flutter.
 */
package app.device3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.WindowManager;
import host.ExampleHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
    /**
     * The trailing space separates the channel from the method name that call appends.
     */
    private static final String CHANNEL = "com.tbbpower.plugin.method/nativelib ";
    private final ExampleHost host = new ExampleHost();

    @Before
    public void attach() throws Exception {
        host.start("app.device3.DevicePlugin");
    }

    private String call(String line) throws Exception {
        return send(CHANNEL + line);
    }

    private String send(String line) throws Exception {
        host.handle(line);
        // Only the newest output line is returned; earlier lines stay in host.out for tests that
        // need them.
        return host.out.get(host.out.size() - 1);
    }

    @Test
    public void rootCheckFollowsBuildTags() throws Exception {
        assertEquals("reply isDeviceRooted: false", call("isDeviceRooted"));
        // Tags containing test-keys make the same call answer true.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release,test-keys");
        assertEquals("reply isDeviceRooted: true", call("isDeviceRooted"));
    }

    @Test
    public void systemVersionIsTheSdkLevel() throws Exception {
        assertEquals("reply systemVersionNumber: \"35\"", call("systemVersionNumber"));
    }

    @Test
    public void openSettingsStartsTheNamedSettingsAndAnswers() throws Exception {
        assertEquals("started activity android.settings.BLUETOOTH_SETTINGS", call("openSettings \"bluetooth\""));
        // The reply is printed before the activity start, so it is the second-to-last line.
        assertEquals("reply openSettings: null", host.out.get(host.out.size() - 2));
        assertEquals("reply openSettings: null", call("openSettings \"unknown\""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wakelockSetsAndClearsKeepScreenOn() throws Exception {
        assertEquals("reply wakelock: null", call("wakelock {\"enable\": true}"));
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("reply wakelockIsEnabled: true", call("wakelockIsEnabled"));
        call("wakelock {\"enable\": false}");
        assertEquals("reply wakelockIsEnabled: false", call("wakelockIsEnabled"));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        assertEquals("reply getBatteryLevel: notImplemented", call("getBatteryLevel"));
    }

    @Test
    public void adbForwardBroadcastReachesFlutter() throws Exception {
        // A broadcast line is not a channel call: the host delivers it, and the plugin answers
        // with an invoke on the channel carrying the broadcast's data and port as JSON.
        assertEquals("invoke " + CHANNEL + "adbForwardWCMMessageAction {\"data\":\"hi\",\"port\":5555}",
                send("broadcast action.ADB_FORWARD_MESSAGE {\"data\": \"hi\", \"port\": 5555}"));
    }
}
