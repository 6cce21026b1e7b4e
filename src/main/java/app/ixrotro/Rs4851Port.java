/*
 * RS-485 port whose device path comes from the mid.dev.rs4851 system property, falling back to an
 * empty string when it is unset.
 */
package app.ixrotro;

import android.content.Context;

import app.support.LogUtil;

import port.Base485Port;

public class Rs4851Port extends Base485Port {
    public static volatile Rs4851Port instance;
    public Rs4851Port(Context context){
        super(context);
        LogUtil.logInfo("RS4851Port", "");
    }

    @Override
    public String getDevicePath() {
        return System.getProperty("mid.dev.rs4851", "");
    }

    /**
     * Double-checked locking on the volatile field creates one instance, so the context matters
     * only on the first call.
     */
    public static Rs4851Port getInstance(Context context) {
        if (instance == null) {
            synchronized (Rs4851Port.class) {
                if (instance == null) {
                    instance = new Rs4851Port(context);
                }
            }
        }
        return instance;
    }
}
