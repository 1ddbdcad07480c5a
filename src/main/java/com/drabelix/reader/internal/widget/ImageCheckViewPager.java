/*
 * Adds nothing to ViewPager beyond the two constructors, which let it be built in code or inflated
 * from XML.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 查看大图的ViewPager
 */
public class ImageCheckViewPager extends ViewPager {

	public ImageCheckViewPager(Context context) {
		super(context);
	}

	public ImageCheckViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
