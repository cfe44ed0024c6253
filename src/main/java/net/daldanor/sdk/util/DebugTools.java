package net.daldanor.sdk.util;

import android.util.Log;

/**
 * Logging: debug lines only once the init API turns debug on, errors always.
 */
public class DebugTools {
    private static boolean sDebugLog = false;

    public static void setDebugLog(boolean debugLog) {
        sDebugLog = debugLog;
    }

    public static void d(String tag, String msg) {
        if (sDebugLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
