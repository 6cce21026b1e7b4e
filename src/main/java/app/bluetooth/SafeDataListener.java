/*
 * Wraps another listener of the same interface and forwards each call to it. When a or b makes the
 * delegate throw IllegalStateException, the exception is logged through logIgnored and the call
 * returns normally. Other exception types still propagate.
 */
package app.bluetooth;

import android.util.Log;

public class SafeDataListener implements o7.j_2.d_2 {

    o7.j_2.d_2 delegate;

    SafeDataListener(o7.j_2.d_2 delegate){
        this.delegate = delegate;
    }

    @Override
    public void a(Object json) {
        try {
            delegate.a(json);
        }
        catch(IllegalStateException e){
            logIgnored(e);
        }
    }

    @Override
    public void b(String callbackId, String type, Object data) {
        try {
            delegate.b(callbackId, type, data);
        }
        catch(IllegalStateException e){
            logIgnored(e);
        }
    }

    @Override
    public void c() {
        // exceptions thrown by the delegate here are not caught
        delegate.c();
    }


    void logIgnored(IllegalStateException e){
        Log.e("Acme_Ble_Plugin", "Ignoring " + e);
    }

}
