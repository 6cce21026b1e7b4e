/*
 * Checks under Robolectric that DeviceInfo takes the brand from an overridden system property,
 * falls back to Build.BOARD for the board, and returns defaults from its other getters: a lone
 * separator, zero and null.
 */
package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void propertiesComeFirstThenBuildAndMissingNativeValuesBecomeDefaults() {
        ShadowSystemProperties.override("ro.product.brand", "Acme");
        // An empty property counts as missing, so the board comes from Build.
        ShadowSystemProperties.override("ro.product.board", "");
        DeviceInfo info = new DeviceInfo(RuntimeEnvironment.getApplication());
        assertEquals("Acme", info.getBrand());
        assertEquals(Build.BOARD, info.getBoard());
        assertEquals("|", info.getSeparatedValue("id"));
        assertEquals(0, info.getIntValue());
        assertNull(info.encryptWithSalt(new byte[0]));
    }
}
