/*
 * Wraps android.util.Log for the bridge; DEBUG is a public static flag that starts off, so any
 * caller can switch debug output at run time.
 */
package com.github.brasaza.unityamebame;

import android.util.Log;

/**
 * デバッグログ: d はDEBUGがオンの間だけ、e は常に出力する
 */
public class ASUDebug {
    public static boolean DEBUG = false;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
