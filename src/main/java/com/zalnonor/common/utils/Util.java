/*
 * Must be called before DeviceInfoUtil or NetworkUtil, which read context; the application context
 * avoids holding an activity.
 */
package com.zalnonor.common.utils;

import android.content.Context;

/**
 * Keeps the application context for the SDK's utils that need one.
 */
public class Util {
    static Context context;

    public static void init(Context context) {
        Util.context = context.getApplicationContext();
    }
}
