/*
 * Appends an exception's message to a prefix and logs the result under a tag; the String overload
 * wraps the prefix.
 */
package app.device;

import app.support.LogUtil;

public final class ErrorLogger {
    public static void logError(Throwable e, StringBuilder builder, String tag) {
        builder.append(e.getMessage());
        LogUtil.logError(tag, builder.toString());
    }

    public static void logError(Throwable e, String message, String tag) {
        logError(e, new StringBuilder(message), tag);
    }
}
