/*
 * Acts as the shared context between the page view host and the reader view. Each setter stores
 * its side and then hands this object back to it, so both end up holding the same context. It is
 * constructed first from an activity, which builds the one PageCanvas and a bitmap cache that
 * receives this context.
 */
package sybelix.plus.reader;

import android.app.Activity;

import sybelix.plus.reader.view.PageBitmapCache;
import sybelix.plus.reader.view.PageModel;
import sybelix.plus.reader.view.PageViewHost;
import sybelix.plus.reader.view.ReaderView;

/**
 * Joins the page view (setReaderView) to the pages it shows (setDecorView), and holds what both
 * share: the bitmap cache, the canvas and text style, the turn animation and direction. Page
 * listeners receive it with each event.
 */
public class PageEvent {
	public final PageBitmapCache bitmapCache;
	/** The canvas pages are drawn on; its paints are the text style. */
	public final PageCanvas decoration;
	public final PageCanvas textStyle;
	public Page.Direction direction = Page.Direction.horizontal;
	public ReaderView view;

	private PageViewHost pageView;
	private Page.Animation animation = Page.Animation.none;
	private boolean turning = true;

	public PageEvent(Activity activity) {
		decoration = new PageCanvas(activity);
		// textStyle and decoration are the same object, so a style change made through either
		// field is seen through both.
		textStyle = decoration;
		bitmapCache = new PageBitmapCache(this);
	}

	public void setReaderView(PageViewHost pageView) {
		this.pageView = pageView;
		pageView.setPageContext(this);
	}

	public void setDecorView(ReaderView view) {
		this.view = view;
		view.setReaderView(this);
	}

	public PageModel getModel() {
		// Returns the reader view as a PageModel; this is null until setDecorView has been called.
		return view;
	}

	public PageViewHost getPageView() {
		return pageView;
	}

	public void setAnimation(Page.Animation animation) {
		this.animation = animation;
	}

	public Page.Animation getAnimationType() {
		return animation;
	}

	/** False while auto-reading turns the pages, so touches do not. */
	public void setTurning(boolean turning) {
		this.turning = turning;
	}

	public boolean canScroll() {
		return turning;
	}
}
