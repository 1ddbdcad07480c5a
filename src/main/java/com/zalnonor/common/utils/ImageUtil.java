/*
 * Converts bitmaps to bytes.
 */
package com.zalnonor.common.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /**
     * The bitmap as JPEG bytes; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality is fixed at 85, and JPEG drops any transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        // Recycled only after compress, because a recycled bitmap can no longer be read.
        if (needRecycle)
            bitmap.recycle();
        return out.toByteArray();
    }
}
