/*
 * Wraps android.util.Log; String.valueOf turns a null message into the text "null" instead of
 * failing.
 */
package com.zalnonor.common.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class LogUtil {
    private static final String TAG = "ZalnoNor";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(CharSequence msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Exception e) {
        Log.e(TAG, String.valueOf(msg), e);
    }
}
