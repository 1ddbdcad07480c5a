/*
 * Reads and writes strings in one private file; a missing key reads as "".
 */
package com.zalnonor.common.utils;

import android.content.Context;

/**
 * The SDK's own preferences file.
 */
public class SharedPreferenesUtil {
    private static final String NAME = "zalnonor_sdk";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        // apply writes in the background, but later reads in this process see the new value at
        // once.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
