/*
 * x and e always write at error level; i, d and v write only while APConfig.DEBUG is true, and i
 * without a tag uses APLog.
 */
package com.lanlemex.util;

import android.util.Log;

/**
 * Logging for the app and its library; verbose, debug and info lines only when APConfig.DEBUG is on.
 */
public class LogUtil {

    private static final String TAG = "APLog";

    public static void x(Exception e) {
        Log.e(TAG, "", e);
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (APConfig.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (APConfig.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (APConfig.DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }
}
