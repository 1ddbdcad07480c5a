/*
 * Both detectors see every touch event, and their callbacks change the view's own scale and
 * translation, not the image matrix, so zoom and pan move the whole view around its pivot. Scale
 * is kept between 1 and MAX_SCALE, translation is reset whenever scale returns to 1, and panning
 * only happens above 1.
 */
package com.lanlemex.widget.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that zooms with two fingers (1x to 3x) and pans while zoomed; a double tap zooms back
 * out, a single tap is reported to the OnViewTapListener and a long press to the long-click listener.
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 3f;

	private OnViewTapListener onViewTapListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the product: at 2.5x a pinch factor of 1.5 gives 3.75, kept at 3; below 1
				// it stays 1.
				float scale = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				if (scale == 1f) {
					setTranslationX(0);
					setTranslationY(0);
				}
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onViewTapListener != null) {
					onViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setScaleX(1f);
				setScaleY(1f);
				setTranslationX(0);
				setTranslationY(0);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScaleX() > 1f) {
					// The distances are the previous point minus the current, so subtracting moves
					// the view with the finger.
					setTranslationX(getTranslationX() - distanceX);
					setTranslationY(getTranslationY() - distanceY);
				}
				return true;
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		this.onViewTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always claims the event so the detectors get the whole gesture.
		return true;
	}
}
