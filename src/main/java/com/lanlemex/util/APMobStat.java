/*
 * Each call logs a start or end line that names the screen by its simple class name.
 */
package com.lanlemex.util;

import android.app.Activity;

/**
 * Page statistics of the library: records when each screen is shown and left. No statistics
 * service is wired in here, so the records go to the log.
 */
public class APMobStat {

    public static void onResume(Activity activity) {
        // Screens with the same simple name in different packages log alike.
        LogUtil.d("APMobStat", "page start " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        LogUtil.d("APMobStat", "page end " + activity.getClass().getSimpleName());
    }
}
