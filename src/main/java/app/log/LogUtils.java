package app.log;

import logging.LogWriter;

public final class LogUtils {
    public static void logMessage(String message) {
        String truncated = truncateMessage(message);
        LogWriter.write(truncated);
    }

    public static void logMessageWithLevel(String message, int level) {
        String truncated = truncateMessage(message);
        LogWriter.writeWithLevel(truncated, level);
    }

    private static String truncateMessage(String message) {
        // At 124 characters or more the text is cut to 124 and "..." is added, so exactly 124
        // becomes 127.
        return message.length() >= 124
                ? message.substring(0, 124) + "..."
                : message;
    }

    public static void flushLogs() {
        LogWriter.flush();
    }

    public static void logMessageAtLevel(String message, int level) {
        String truncated = truncateMessage(message);
        LogWriter.writeAtLevel(truncated, level);
    }
}
