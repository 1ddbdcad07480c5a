/*
 * Crop screen opened by Crop.start. initOnCreate decodes the whole source image into the bitmap
 * field and shows it. handleSaveClicked cuts a centre region from that same bitmap, writes it to
 * the output uri and finishes with the result Crop defines. The layout and button wiring come from
 * whoever calls these protected methods.
 */
package com.drabelix.reader.internal.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lanlemex.util.ResourceUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image of the intent's data in the layout's "crop_image" view and, on save, writes its
 * centred square (or the whole image when no square was asked) as a JPEG to the output file uri.
 */
public class CropImageActivity extends Activity {

	/**
	 * Null until initOnCreate decodes the image, and still null when decoding fails;
	 * handleSaveClicked then returns without doing anything.
	 */
	private Bitmap bitmap;

	/** Call after setContentView: binds the crop view and loads the source image. */
	protected void initOnCreate() {
		ImageView imageView = (ImageView) findViewById(ResourceUtil.getId(this, "crop_image"));
		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Log.e("Error reading image: " + e.getMessage(), e);
		}
		// decodeStream returns null for data it cannot decode, and an exception also leaves the
		// field null, so both cases end here with the error code.
		if (bitmap == null) {
			setResult(Crop.RESULT_ERROR);
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);
	}

	protected void handleCancelClicked() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected void handleSaveClicked() {
		if (bitmap == null) {
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (getIntent().getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
			// The square's side is the shorter edge: an 800x600 image gives a 600x600 crop.
			width = height = Math.min(width, height);
		}
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			// The offsets centre the region: for 800x600 cut to 600, x = (800-600)/2 = 100 and y =
			// 0; without the square flag both offsets are 0 and the whole image is copied.
			Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
					(bitmap.getHeight() - height) / 2, width, height);
			OutputStream out = new FileOutputStream(output.getPath());
			// Quality 90 of 100; the output is always JPEG, whatever the source format.
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		} catch (Exception e) {
			Log.e("Cannot save cropped image: " + e.getMessage(), e);
			setResult(Crop.RESULT_ERROR);
		}
		finish();
	}
}
