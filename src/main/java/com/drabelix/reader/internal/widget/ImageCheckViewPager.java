package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the photo viewer. A pinch on a zoomable photo can leave the pager a pointer it has
 * already lost; that event is then not intercepted instead of failing.
 */
public class ImageCheckViewPager extends ViewPager {

	public ImageCheckViewPager(Context context) {
		super(context);
	}

	public ImageCheckViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
