package app.ixrotro;

import android.content.Context;

import app.support.LogUtil;

import port.Base485Port;

public class EmptyTagPort extends Base485Port {
    public static volatile EmptyTagPort instance;
    public EmptyTagPort(Context context){
        super(context);
        LogUtil.logInfo("", "");
    }

    @Override
    public String getDevicePath() {
        return ""; 
    }

    public static EmptyTagPort getInstance(Context context) {
        if (instance == null) {
            synchronized (EmptyTagPort.class) {
                if (instance == null) {
                    instance = new EmptyTagPort(context);
                }
            }
        }
        return instance;
    }
}
