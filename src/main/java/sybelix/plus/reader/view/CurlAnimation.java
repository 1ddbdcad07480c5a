/*
 * Draws the lower page in full, then the upper page clipped to the left of the fold, then a thin
 * shadow strip just right of the fold.
 */
package sybelix.plus.reader.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import sybelix.plus.reader.Page.PageIndex;

/**
 * The upper page folds back from its edge, showing the page under it, with a shadow at the fold.
 */
public class CurlAnimation extends AnimationProvider {
	private final Paint shadow = new Paint();

	public CurlAnimation(PageBitmapCache cache) {
		super(cache);
		shadow.setColor(Color.argb(0x60, 0, 0, 0));
	}

	@Override
	public void draw(Canvas canvas) {
		PageIndex shown = shownPage();
		// Turning forward the current page lies on top; turning back the previous one comes down.
		PageIndex under = shown == PageIndex.previous ? PageIndex.current : shown;
		PageIndex upper = shown == PageIndex.previous ? PageIndex.previous : PageIndex.current;
		// Example: with width 800 and offset -300, fold is 500, so the current page covers 0 to
		// 500 and the next page shows from there. Turning back with offset 300, the previous page
		// covers 0 to 300.
		int fold = shown == PageIndex.previous ? offset : width + offset;
		drawPage(canvas, under, 0, 0);
		canvas.save();
		canvas.clipRect(0, 0, fold, height);
		drawPage(canvas, upper, 0, 0);
		canvas.restore();
		canvas.drawRect(fold, 0, Math.min(width, fold + width / 40 + 1), height, shadow);
	}
}
