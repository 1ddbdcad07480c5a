/*
 * Turns a decoded photo upright by the EXIF orientation of its file, and returns the very same
 * bitmap when no turn is needed.
 */
package com.drabelix.reader.internal.widget.picselect;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.lanlemex.util.LogUtil;

/**
 * Picked photos: a camera photo stored on its side is turned upright by its EXIF orientation.
 */
public class ThumbnailLoader {

	public static Bitmap rotateByExif(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (Exception e) {
			// Unreadable EXIF leaves degrees at 0, and so do the mirrored orientations, so the
			// bitmap comes back unturned.
			LogUtil.x(e);
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The result is a new, filtered bitmap, with width and height swapped for 90 and 270.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
