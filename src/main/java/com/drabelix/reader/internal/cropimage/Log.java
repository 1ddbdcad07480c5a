/*
 * Routes error messages, with optional throwables, to android.util.Log under one fixed tag.
 */
package com.drabelix.reader.internal.cropimage;

class Log {
    private static final String TAG = "android-crop";

    public static void e(String log) {
        android.util.Log.e(TAG, log);
    }

    public static void e(String log, Throwable tr) {
        android.util.Log.e(TAG, log, tr);
    }
}
