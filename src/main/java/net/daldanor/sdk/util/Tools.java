/*
 * Independent static helpers, each working only from its arguments and system services: network
 * state, paths under external storage, API level, expiry of a time stamp, MD5 text, service lookup
 * and screen metrics. None keeps state between calls.
 */
package net.daldanor.sdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Device, storage and time helpers.
 */
public class Tools {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The SDK's root folder (the external storage root) followed by sub.
     */
    public static String getAppRootDir(Context context, String sub) {
        // The root and sub are joined with no separator, so sub should begin with "/": "/orca"
        // gives root + "/orca".
        return Environment.getExternalStorageDirectory().getPath() + sub;
    }

    public static String getAppRootDirWithFile(Context context, String dir, String file) {
        // Here the slashes are added: dir "a" and file "b.png" give root + "/a/b.png".
        return Environment.getExternalStorageDirectory().getPath() + "/" + dir + "/" + file;
    }

    public static boolean isSupportedJSI() {
        // JELLY_BEAN_MR1 is API level 17.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * True while expire ("yyyyMMddHHmmss") is still ahead.
     */
    public static boolean expirationCheck(String expire) {
        try {
            // Parsed in the device's default time zone; the comparison is strict, so a time equal
            // to now is already expired, and text that does not parse also gives false.
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(expire).getTime() > System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    public static String Md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // The digest is read as a positive BigInteger and printed as 32 hex digits, %032x
            // keeping leading zeros that plain hex output would drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            DebugTools.e("[ORCA] Tools", "Got exception Md5.", e);
            // On failure the error is logged and "" returned instead of throwing.
            return "";
        }
    }

    public static Boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; matching is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new object on each call, so callers may change it.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(context.getResources().getDisplayMetrics());
        return metrics;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to nearest: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, rounded up to
        // 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setWindowNoTitle(Activity activity) {
        // requestWindowFeature must run before the Activity's content is set, or the platform
        // throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
