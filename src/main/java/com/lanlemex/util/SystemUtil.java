/*
 * Both getters return android.os.Build fields unchanged, with no formatting or caching.
 */
package com.lanlemex.util;

import android.os.Build;

/**
 * The device model and Android version, as sent with feedback.
 */
public class SystemUtil {

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
