/*
 * ViewPager subclass that adds no behaviour of its own. init and setOnNewLayoutListener have empty
 * bodies and store nothing, and onLayout only delegates.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class NewViewPager extends ViewPager {

    public NewViewPager(Context context) {
        super(context);
        init(context, null);
    }

    public NewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
    }

    public void setOnNewLayoutListener(OnNewLayoutListener newLayoutListener) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public interface OnNewLayoutListener {
    }
}
