/*
 * Passes a tag and message straight to android.util.Log at info, verbose, debug or error level;
 * one verbose variant also logs a throwable's stack trace.
 */
package app.util;

import android.util.Log;

/**
 * Log lines of the app, written to the Android log.
 */
public final class LogUtils {

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logVerboseException(String tag, String msg, Throwable t) {
        Log.v(tag, msg, t);
    }
}
