package com.baidu.xclient.gdid.jni;

import android.os.SystemProperties;

/**
 * Stand-in for the vendor's JNI bridge, whose native library is not available here. It keeps the
 * members that app.device2.DeviceInfo calls. Operation 10 reads an Android system property; every
 * other operation needs the vendor library and answers null, which DeviceInfo turns into its
 * empty or default value.
 */
public class Native {

    public String a() {
        return null;
    }

    public Object jnictl(int what, Object arg1, Object arg2, Object arg3) {
        if (what == 10) {
            return SystemProperties.get((String) arg1);
        }
        return null;
    }
}
