/*
 * Writes log lines to logcat, cutting long messages to a fixed length first. One path goes through
 * LogUtil with the tag "LogUtils"; the level-taking methods call Log.println directly.
 */
package app.log;

import android.util.Log;
import app.support.LogUtil;

public final class LogUtils {
    public static void logMessage(String message) {
        String truncated = truncateMessage(message);
        LogUtil.logInfo("LogUtils", truncated);
    }

    public static void logMessageWithLevel(String message, int level) {
        String truncated = truncateMessage(message);
        // The level is handed straight to Log.println, so it should be one of the android.util.Log
        // priority constants such as Log.INFO.
        Log.println(level, "[Android-Mid]", truncated);
    }

    private static String truncateMessage(String message) {
        // Messages of 124 characters or more keep only their first 124 and gain "...", so a
        // 200-character message becomes 127; a null message throws on length().
        return message.length() >= 124
                ? message.substring(0, 124) + "..."
                : message;
    }

    public static void flushLogs() {
        // Lines go straight to logcat, so there is nothing to flush.
    }

    public static void logMessageAtLevel(String message, int level) {
        String truncated = truncateMessage(message);
        Log.println(level, "[Android-Mid]", truncated);
    }
}
