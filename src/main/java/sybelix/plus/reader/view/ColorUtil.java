/*
 * Turns Rgb values into Android color ints and averages the top-left corner of a bitmap into an
 * Rgb, so a sampled page color can be passed straight to toColor.
 */
package sybelix.plus.reader.view;

import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class ColorUtil {

	public static int toColor(Rgb rgb) {
		return Color.rgb(rgb.red, rgb.green, rgb.blue);
	}

	/**
	 * 取位图左上角最多 7x7 像素的平均颜色，位图为空时返回黑色
	 */
	public static Rgb sampleColor(Bitmap bitmap) {
		long redBucket = 0;
		long greenBucket = 0;
		long blueBucket = 0;
		Rgb rgb;
		if (bitmap == null) {
			rgb = new Rgb((int) (0xFF & 0), (int) (0xFF & 0), (int) (0xFF & 0));
		} else {
			int sampleWidth = Math.min(bitmap.getWidth(), 7);
			int sampleHeight = Math.min(bitmap.getHeight(), 7);

			for (int x = 0; x < sampleWidth; x++) {
				for (int y = 0; y < sampleHeight; y++) {
					int color = bitmap.getPixel(x, y);
					redBucket += ((color & 0xFF0000));
					greenBucket += ((color & 0xFF00));
					blueBucket += ((color & 0xFF));
				}
			}

			// Channels are summed and divided while still in place, then shifted down: red 0x10
			// and 0x30 sum to 0x400000, halve to 0x200000 and give 0x20.
			redBucket = redBucket / (sampleWidth * sampleHeight);
			greenBucket = greenBucket / (sampleWidth * sampleHeight);
			blueBucket = blueBucket / (sampleWidth * sampleHeight);
			rgb = new Rgb(
				(int) ((redBucket >> 16) & 0xFF),
				(int) ((greenBucket >> 8) & 0xFF),
				(int) ((blueBucket >> 0) & 0xFF));
		}
		return rgb;
	}
	
}
