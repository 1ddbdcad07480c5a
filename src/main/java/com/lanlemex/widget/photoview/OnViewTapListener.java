/*
 * PhotoView calls it only once a tap is confirmed not to be a double tap.
 */
package com.lanlemex.widget.photoview;

import android.view.View;

/**
 * Told of a single tap on a PhotoView, at x, y in the view.
 */
public interface OnViewTapListener {

	void onViewTap(View view, float x, float y);
}
