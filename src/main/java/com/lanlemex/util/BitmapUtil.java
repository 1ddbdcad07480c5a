/*
 * Decodes image files into bitmaps that are downsampled by powers of two, resolves media URIs to
 * files, writes bitmaps out as JPEG, and rotates or rescales bitmaps. getOrientationFromContentUri
 * and getExifOrientation return a degree value of 0, 90, 180 or 270 that can be passed to rotate.
 * When rotate or resize draw into a new bitmap they recycle the one they were given, so callers
 * must keep only the returned bitmap.
 */
package com.lanlemex.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 处理BITMAP，如缩放，旋转
 *
 */
public class BitmapUtil {

    /**
     * Default size bound used by the one-argument decodeImage.
     */
    public static final int MAX_DIM = 1080;

    public static Bitmap decodeImage(String path) {
        return decodeImage(path, MAX_DIM);
    }

    /**
     * Reads the file twice: the first pass decodes only the bounds, and the second decodes pixels
     * with an inSampleSize chosen from those bounds. It returns null when the file cannot be
     * opened or decoded.
     */
    public static Bitmap decodeImage(String path, int maxDim) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            BitmapFactory.decodeStream(bis, null, opts);
        } catch (Exception ex) {
            return null;
        } finally {
            IOUtil.closeInputStream(bis);
        }
        int inWidth = opts.outWidth;
        int inHeight = opts.outHeight;
        // Must be reset, or the second decode would again fill in only the bounds and return no
        // bitmap.
        opts.inJustDecodeBounds = false;
        opts.inScaled = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inDither = true;
        //设置位map格式为RGB_565
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // The loop halves the size only while the halved size still reaches maxDim, so the longer
        // side stays at least maxDim. For example, 4000x3000 with maxDim 1080 gives 2000x1500 and
        // divisor 2, then stops because 1000 is below 1080.
        if (inWidth > maxDim || inHeight > maxDim) {
            int divisor = 1;
            while (inWidth / 2 >= maxDim || inHeight / 2 >= maxDim) {
                inWidth /= 2;
                inHeight /= 2;
                divisor *= 2;
            }
            opts.inSampleSize = divisor;
        }
        // The first stream has already been read and closed, so the file is opened again for the
        // real decode.
        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(bis, null, opts);
        } catch (Exception ex) {
            return null;
        } finally {
            IOUtil.closeInputStream(bis);
        }
    }

    /**
     * 从多媒体文件库uri中获取文件
     *
     * @param context - 上下文
     * @param uri     - 多媒体文件库uri
     * @return 存在时，返回文件，失败返回null
     */
    public static File getFromMediaUri(Context context, Uri uri) {
        // File-scheme URIs map straight to their path. Content-scheme URIs are resolved through
        // the DATA column of the first result row. Any other scheme, a null URI, no row, a missing
        // or empty column, or an exception during the query all give null.
        if (uri == null)
            return null;
        ContentResolver resolver = context.getContentResolver();
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String filePath = null;
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, proj, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex == -1 || TextUtils.isEmpty(filePath = cursor.getString(columnIndex))) {
                    return null;
                }
                return new File(filePath);
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached for unsupported schemes and when the content query threw.
        return null;
    }

    /**
     * 保存图片
     */
    public static void saveIntoFile(Bitmap bmp, File dest, int quality) {
        // Any existing file is removed first, and parent directories are created before the JPEG
        // is written. An IOException stops the write without being rethrown, and the stream is
        // closed in either case.
        if (dest.exists()) {
            dest.delete();
        }
        BufferedOutputStream bos = null;
        try {
            dest.getParentFile().mkdirs();
            dest.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(dest));
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        } catch (IOException ex) {

        } finally {
            IOUtil.closeQuietly(bos);
        }
    }

    /**
     * A multiple of 360 returns the same instance untouched. Only exactly 90 and 270 swap width
     * and height; any other value keeps the original size for the target.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 != 0) {
            boolean swapDimensions = degrees == 90 || degrees == 270;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = swapDimensions ? height : width;
            int newHeight = swapDimensions ? width : height;
            Bitmap target = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
            Canvas canvas = new Canvas(target);
            Matrix matrix = new Matrix();
            // Centers the source inside the target before rotating about the target's center. For
            // example, 400x300 rotated by 90 gives a 300x400 target and a translation of (-50,
            // 50), which moves the source center from (200, 150) to (150, 200).
            matrix.preTranslate((newWidth - width) / 2f, (newHeight - height) / 2f);
            matrix.postRotate(degrees, target.getWidth() / 2f, target.getHeight() / 2f);
            canvas.drawBitmap(bitmap, matrix, null);
            // The input is recycled, so only the returned bitmap is usable after this call.
            bitmap.recycle();
            bitmap = target;
        }
        return bitmap;
    }

    /**
     * Scales each axis on its own, so the aspect ratio can change. For example, 200x100 resized to
     * 100x100 uses ws 0.5 and hs 1.0. A zero target dimension, or a size equal to the current one,
     * returns org unrecycled.
     */
    public static Bitmap resize(Bitmap org, int width, int height) {
        Bitmap b = org;
        int w = org.getWidth();
        int h = org.getHeight();
        if (width != 0 && height != 0 && (w != width || h != height)) {
            float ws = (float) width / w;
            float hs = (float) height / h;
            b = Bitmap.createBitmap(width, height, org.getConfig());
            Canvas c = new Canvas(b);
            Matrix m = new Matrix();
            m.postScale(ws, hs);
            c.drawBitmap(org, m, null);
            org.recycle();
        }
        return b;
    }

    /**
     * For content URIs this reads the ORIENTATION column of the first row, giving 0 when there is
     * no row or the query returns null. For file URIs it reads EXIF data from the path, and for
     * any other scheme it returns 0.
     */
    public static int getOrientationFromContentUri(ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor c = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (c != null) {
                int orientation = 0;
                if (c.moveToFirst()) {
                    orientation = c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                }
                c.close();
                return orientation;
            }
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return getExifOrientation(uri.getPath());
        }
        return 0;
    }

    @TargetApi(5)
    public static int getExifOrientation(String filepath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int degree = 0;
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
            return degree;
        }
        return 0;
    }

}
