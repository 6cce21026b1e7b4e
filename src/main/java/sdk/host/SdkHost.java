/*
 * Holds process-wide SDK state in static fields and runs one-time startup: init and
 * initWithCallback lead to initInternal, which stores the context and settings, registers the key
 * with SdkRegistry and calls SdkStarter.start. Getters expose the stored context, config, callback
 * and debug flag to other code.
 */
package sdk.host;

import android.content.Context;

import app.result.Result;
import app.result.ResultCallback;
import bootstrap.SdkRegistry;
import bootstrap.SdkStarter;
import plugin.PluginFactory;
import app.device.ErrorLogger;

public class SdkHost {

    public static Context appContext;
    public static Result config;
    public static boolean debugMode;
    public static boolean initialized = false;

    public static ResultCallback callback;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Delegates to PluginFactory.create on every call; nothing is cached here.
     */
    public static PluginResolver getLoader(Context context) {
        return PluginFactory.create(context);
    }

    public static void init(Context context, String licenseKey) {
        if (initialized) return;

        try {
            debugMode = false;
            initInternal(context, licenseKey, false, null);
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "SdkHost");
        }
    }

    public static void initWithCallback(Context context, String licenseKey, ResultCallback cb) {
        // Stored before init runs, so it replaces any earlier callback even when init returns
        // early because startup already ran.
        callback = cb;
        init(context, licenseKey);
    }

    public static void initInternal(Context context, String licenseKey, boolean debug, Result cfg) {
        if (initialized) return;

        try {
            // Set before registration so a repeat call returns at once; if registration or start
            // throws, the flag stays true and later init calls do nothing.
            initialized = true;
            // Keeps the application context, so a short-lived Context such as an Activity is not
            // held by this static field.
            appContext = context.getApplicationContext();
            config = cfg;
            debugMode = debug;

            SdkRegistry.register(licenseKey, debugMode, cfg);
            SdkStarter.start(licenseKey);

        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "SdkHost");
        }
    }

    public static ResultCallback getCallback() {
        return callback;
    }

    public static Result getConfig() {
        return config;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }
}
