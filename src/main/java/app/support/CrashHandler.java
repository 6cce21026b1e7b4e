/*
 * Handles uncaught exceptions by passing only the throwable's message, without a stack trace, to
 * LogUtil's error log, where it counts against the shared log limit.
 */
package app.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * crash收集和处理系统
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance = new CrashHandler();

    // 错误信息
    private Map<String, String> infos = new HashMap<>();
    // 时间格式
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogUtil.logError("CrashHandler","uncaughtException-Exception:" + throwable.getMessage());
    }

}
