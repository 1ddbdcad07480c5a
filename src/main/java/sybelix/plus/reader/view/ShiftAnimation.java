/*
 * Moves both pages by offset: the current page from 0 and the shown page one page-size behind or
 * ahead, so the two stay edge to edge.
 */
package sybelix.plus.reader.view;

import android.graphics.Canvas;

import sybelix.plus.reader.Page.PageIndex;

/**
 * The current page moves out as the new one moves in beside it.
 */
public class ShiftAnimation extends AnimationProvider {

	public ShiftAnimation(PageBitmapCache cache) {
		super(cache);
	}

	@Override
	public void draw(Canvas canvas) {
		drawShifted(canvas, PageIndex.current, offset);
		PageIndex shown = shownPage();
		if (shown != PageIndex.current) {
			drawShifted(canvas, shown, shown == PageIndex.next ? size() + offset : offset - size());
		}
	}
}
