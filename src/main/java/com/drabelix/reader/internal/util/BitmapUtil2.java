/*
 * Turns a bitmap into a 100x100 PNG byte array and measures how many bytes a bitmap's pixels use,
 * across API levels.
 */
package com.drabelix.reader.internal.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.ByteArrayOutputStream;

public class BitmapUtil2 {

    /**
     * Scales the bitmap to 100x100 and returns it encoded as PNG bytes.
     */
    public static byte[] compressBitmap(Bitmap bitmap,boolean needRecycle) {
        // The size is taken from the source bitmap before scaling, so the choice of quality
        // depends on the source and not on the 100x100 copy.
        int bmpDataSize = BitmapUtil2.getBitmapSize(bitmap);
        Bitmap lastbitmap = Bitmap.createScaledBitmap(bitmap,100,100,true);
        // 选取适合的decompress策略
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (bmpDataSize < (1024 * 32)) {
            lastbitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        } else {
            // The quality falls as the source grows; e.g. a 327680-byte source gives 3276800 /
            // 327680 = 10. PNG is lossless, so the platform ignores this quality value.
            lastbitmap.compress(Bitmap.CompressFormat.PNG, 1024 * 100 *32 / bmpDataSize, baos);
        }
        // Only the scaled copy is recycled here, not the bitmap passed in.
        if(needRecycle) {
            lastbitmap.recycle();
        }

        byte[] datas = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datas;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
        // getByteCount exists from API 12; older versions multiply row bytes by height, which
        // gives the same count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

}
