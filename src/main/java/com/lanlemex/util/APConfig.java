/*
 * Mutable static settings; config sets DEBUG from the app's debuggable flag and must run before
 * code that reads it.
 */
package com.lanlemex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Process-wide switches of the library: debug logging and the project's folder name on external storage.
 */
public class APConfig {

    public static boolean DEBUG = false;

    public static String PROJECT_NAME = "reader";

    public static void config(Context context) {
        DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
