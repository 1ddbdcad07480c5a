/*
 * Static image helpers. One decodes a file downsampled toward a 1024-pixel width. The other
 * re-encodes a bitmap through a temporary file and returns its bytes as Base64. A static,
 * process-wide list of selected paths is also kept here.
 */
package com.drabelix.reader.internal.widget.picselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.BitmapUtil;
import com.lanlemex.util.FileUtil;
import com.lanlemex.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageUtil {
	public static List<String> selectedPaths = new ArrayList<String>();

	/**
	 * The first pass reads only the dimensions. The sample size is the width ratio truncated to an
	 * int: 3000 px wide gives 2.93, so 2; 1500 gives 1; widths of 1024 or less give 1.
	 */
	public static Bitmap decodeSampledBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inJustDecodeBounds = false;
		int w = options.outWidth;
		int h = options.outHeight;
		int ww = 1024;
		float rate = 0.0f;
		if (w > ww) {
			rate = (float) w / (float) ww;
		}
		int scale = (int) rate;
		if (scale <= 0) {
			scale = 1;
		}
		options.inSampleSize = scale;
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		return bmp;
	}

	/**
	 * Returns "" for a null or recycled bitmap, or when reading the file back yields null. The
	 * bitmap is saved with quality 60 to a fixed name under the package's external "image"
	 * directory, then deleted after reading.
	 */
	public static String compressToBase64(Context ctx,Bitmap bmp){
		String base64 = "";
		if(null != bmp && !bmp.isRecycled()){
			String path = FileUtil.concatPath(FileUtil.getExternalPackageDir(ctx),"image");
			File f = new File(path,"image_uploaded");
			BitmapUtil.saveIntoFile(bmp, f, 60);
			byte[] data = IOUtil.readBytesFromFile(f);
			f.delete();
			if(null != data){
				base64 = APUtil.toBase64String(data);
			}
		}
		return base64;
	}

}
