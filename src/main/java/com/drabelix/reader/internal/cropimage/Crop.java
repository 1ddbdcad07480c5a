/*
 * Builds the intent for the crop screen: of() stores the source as the intent data and the
 * destination under MediaStore.EXTRA_OUTPUT, asSquare() adds the square flag, and start() aims the
 * intent at the given activity class and launches it for REQUEST_CROP. getOutput reads the same
 * extra back from a result intent, and pickImage separately opens a picker for any image type
 * under REQUEST_PICK.
 */
package com.drabelix.reader.internal.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Starts picking an image (request 9162) and cropping it (request 6709). The crop screen answers
 * RESULT_OK with the output uri, or 404 when the image could not be cropped.
 */
public class Crop {

	public static final int REQUEST_PICK = 9162;
	public static final int REQUEST_CROP = 6709;
	public static final int RESULT_ERROR = 404;
	/**
	 * Package-private key that CropImageActivity reads to decide whether to cut a centred square.
	 */
	static final String EXTRA_SQUARE = "square";

	/**
	 * One intent per Crop, filled step by step by the builder calls before start() sends it.
	 */
	private Intent cropIntent;

	private Crop(Uri source, Uri destination) {
		cropIntent = new Intent();
		cropIntent.setData(source);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
	}

	public static Crop of(Uri source, Uri destination) {
		return new Crop(source, destination);
	}

	public Crop asSquare() {
		cropIntent.putExtra(EXTRA_SQUARE, true);
		return this;
	}

	/**
	 * The target class is set only here, so asSquare() may come at any point before start.
	 */
	public void start(Activity activity, Class<?> cropActivity) {
		cropIntent.setClass(activity, cropActivity);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK);
	}
}
