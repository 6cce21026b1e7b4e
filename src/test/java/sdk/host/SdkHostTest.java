/*
 * Checks SdkHost's one-time setup and its plug-in loader under Robolectric. The first init records
 * the application and logs one licence refusal; a later initWithCallback only swaps the callback.
 * The loader resolves classes and files against the application.
 */
package sdk.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.result.ResultCallback;
import app.support.LogUtil;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkHostTest {

    @Test
    public void initLogsTheLicenceRefusalAndRunsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // The log count is taken first, so entries left by earlier work don't upset the
        // comparison.
        int logged = LogUtil.logs.size();
        SdkHost.init(app, "any-key");
        assertTrue(SdkHost.initialized);
        assertSame(app, SdkHost.getAppContext());
        assertEquals(logged + 1, LogUtil.logs.size());
        assertTrue(LogUtil.logs.get(logged), LogUtil.logs.get(logged).startsWith("SdkHost-licence key refused"));

        ResultCallback callback = new ResultCallback() {};
        SdkHost.initWithCallback(app, "other-key", callback);
        assertSame(callback, SdkHost.getCallback());
        // Still only one new entry: the second call stores its callback but logs nothing.
        assertEquals(logged + 1, LogUtil.logs.size());
    }

    @Test
    public void loaderLoadsClassesAndResolvesFilesOfItsContext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginResolver loader = SdkHost.getLoader(app);
        assertTrue(loader.isActive());
        assertSame(SdkHost.class, loader.loadClass(getClass().getClassLoader(), "sdk.host.SdkHost"));
        // Files resolve under the application's files directory.
        assertEquals(new File(app.getFilesDir(), "plugin.jar"), loader.resolveFile("plugin.jar"));
    }
}
