/*
 * Produces a blurred copy of a bitmap with the RenderScript blur intrinsic, writing the result
 * into a mutable copy so the input's pixels are left unchanged.
 */
package com.drabelix.reader.internal.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapBlur {
	
	/**
	 * Returns null when the context, the bitmap or its config is null. If any RenderScript step
	 * throws, for example on a radius outside what ScriptIntrinsicBlur accepts, the unblurred copy
	 * is returned instead, or null if the copy itself failed.
	 */
	public static Bitmap blur(Context context, Bitmap sentBitmap, int radius) {

		Bitmap bitmap = null;

		if (context == null || sentBitmap == null
				|| sentBitmap.getConfig() == null) {
			return bitmap;
		}
		
		try {
			
			bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
			final RenderScript rs = RenderScript.create(context);
			final Allocation input = Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
	        // The output allocation takes the input's type, so it has the same size and layout as
	        // the copy it is finally written into.
	        final Allocation output = Allocation.createTyped(rs, input.getType());
	        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
	        script.setRadius(radius);
	        script.setInput(input);
	        script.forEach(output);
	        output.copyTo(bitmap);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		sentBitmap.isRecycled();
		return bitmap;
	}
}
