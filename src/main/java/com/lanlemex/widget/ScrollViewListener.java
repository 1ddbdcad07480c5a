package com.lanlemex.widget;

/**
 * Receives callbacks for scrolling events in the ObservableScrollView
 */

public interface ScrollViewListener {

	/**
	 * x and y are the new scroll position, oldx and oldy the previous one.
	 */
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
			int oldy);
	
}
