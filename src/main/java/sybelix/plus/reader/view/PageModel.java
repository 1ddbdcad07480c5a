/*
 * Implemented by the reader view, which PageEvent.getModel returns as this type. Pages are named
 * by PageIndex slots, so a forward turn is asked as next and a backward one as previous.
 */
package sybelix.plus.reader.view;

import android.view.MotionEvent;

import sybelix.plus.reader.Page;
import sybelix.plus.reader.PageCanvas;
import sybelix.plus.reader.PageEvent;

/**
 * What the page view asks of the pages it shows: draw one of the three, tell whether one exists,
 * turn to it with or without an animation, and take touches.
 */
public interface PageModel {
	void setReaderView(PageEvent readerView);

	void drawPage(PageCanvas canvas, Page.PageIndex side);

	boolean hasPage(Page.PageIndex side);

	/** Whether a turn toward the side is possible, without making it. */
	boolean turnPage(Page.PageIndex side);

	void shiftPages(Page.PageIndex side);

	/** Makes the side the current page once a turn animation has ended on it. */
	void commitPage(Page.PageIndex side);

	/** Turns one page with no animation. */
	void flip(boolean forward);

	boolean dispatchTouch(MotionEvent event);
}
