/*
 * Builds the touch input path from the mid.dev.input property (default /dev/input/) plus
 * touchDeviceName, and asks isTouchScreen about it. When the result is 0, it injects a power key
 * press and release through Instrumentation.
 */
package com.mibebex.mid.service;

import android.app.Instrumentation;
import android.view.KeyEvent;

import app.device.MessageBuilder;
import app.support.LogUtil;

class WakeKeyTask implements Runnable {
    public final MainService service;

    public WakeKeyTask(MainService service) {
        this.service = service;
    }

    @Override
    public void run() {
        int status = service.isTouchScreen(MessageBuilder.create(System.getProperty("mid.dev.input", "/dev/input/")).append(service.touchDeviceName).toString());
        // 触摸屏检测结果为0时模拟按下电源键
        if (status == 0) {
            int logLevel = LogUtil.logCount;
            Instrumentation instrumentation = new Instrumentation();
            instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_POWER);
        }
    }
}
