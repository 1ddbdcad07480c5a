/*
 * Jumps offset to its end before each step, so the turn completes on its first frame, and only the
 * shown page is ever drawn.
 */
package sybelix.plus.reader.view;

import android.graphics.Canvas;

/**
 * No animation: the turn ends on its first frame.
 */
public class NoneAnimation extends AnimationProvider {

	public NoneAnimation(PageBitmapCache cache) {
		super(cache);
	}

	@Override
	public void advance() {
		finish();
		super.advance();
	}

	@Override
	public void draw(Canvas canvas) {
		drawPage(canvas, shownPage(), 0, 0);
	}
}
