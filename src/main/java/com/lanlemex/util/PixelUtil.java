/*
 * Scales a dp value by the display density.
 */
package com.lanlemex.util;

import android.content.Context;

/**
 * Converts density-independent pixels to device pixels.
 */
public class PixelUtil {

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to nearest: 3 dp at density 1.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
