/*
 * Supplies one shared RS-485 port whose device path comes from the mid.dev.rs4852 system property,
 * with getInstance building it on first call.
 */
package app.ixrotro;

import android.content.Context;

import app.support.LogUtil;

import port.Base485Port;

public class Rs4852Port extends Base485Port {
    public static volatile Rs4852Port instance;
    public Rs4852Port(Context context){
        super(context);
        LogUtil.logInfo("", "");
    }

    @Override
    public String getDevicePath() {
        return System.getProperty("mid.dev.rs4852", "");
    }

    public static Rs4852Port getInstance(Context context) {
        if (instance == null) {
            synchronized (Rs4852Port.class) {
                // Checked again under the lock so that two racing first calls build one port;
                // contexts passed on later calls are ignored.
                if (instance == null) {
                    instance = new Rs4852Port(context);
                }
            }
        }
        return instance;
    }
}
