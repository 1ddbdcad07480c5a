/*
 * A ViewPager whose touch interception can be switched off, so gestures reaching its children no
 * longer turn pages.
 */
package com.drabelix.reader.internal.widget.cycle;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BaseViewPager extends ViewPager {

    private boolean scrollable = true;

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param scrollable false disabled
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * If false, cannot scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled the pager never intercepts, leaving events to its children; scrollable
        // starts true.
        if (scrollable) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }
}
