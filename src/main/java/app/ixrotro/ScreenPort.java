/*
 * Port whose open does nothing and which forwards every received byte array to the main service as
 * raw data, with 0 as the first argument.
 */
package app.ixrotro;

import android.content.Context;

import app.support.LogUtil;

import com.mibebex.mid.service.MainService;

import device.base.BasePort;

public class ScreenPort extends BasePort {
    public static volatile ScreenPort instance;
    public ScreenPort(Context context) {
        super(context);
        LogUtil.logInfo("ScreenPort", "");
        this.context = context;
    }

    @Override
    public void open() {

    }

    @Override
    public void onReceive(byte[] data) {
        // Data received while the main service is absent is dropped.
        if (MainService.getInstance() != null){
            MainService.getInstance().sendRawData(0, data);
        }
    }


}
