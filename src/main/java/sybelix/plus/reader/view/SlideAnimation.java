/*
 * Keeps the current page fixed and moves only the shown page by offset, starting one page-size
 * away, so it covers the current page as it comes in.
 */
package sybelix.plus.reader.view;

import android.graphics.Canvas;

import sybelix.plus.reader.Page.PageIndex;

/**
 * The new page slides in over the current one.
 */
public class SlideAnimation extends AnimationProvider {

	public SlideAnimation(PageBitmapCache cache) {
		super(cache);
	}

	@Override
	public void draw(Canvas canvas) {
		drawPage(canvas, PageIndex.current, 0, 0);
		PageIndex shown = shownPage();
		if (shown != PageIndex.current) {
			drawShifted(canvas, shown, shown == PageIndex.next ? size() + offset : offset - size());
		}
	}
}
