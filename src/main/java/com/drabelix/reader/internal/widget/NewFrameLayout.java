/*
 * Passes every touch event that reaches the intercept step to an optional listener, then
 * intercepts exactly as FrameLayout would. The listener only observes and cannot consume the
 * event.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class NewFrameLayout extends FrameLayout {
    OnNewTouchEventListener touchListener;

    public NewFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public NewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {

    }

    public void setOnNewTouchEventListener(OnNewTouchEventListener newLayoutListener) {
        this.touchListener = newLayoutListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // Called for each event before the normal decision, whatever that decision turns out
            // to be.
            touchListener.onTouch(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface OnNewTouchEventListener {
        void onTouch(MotionEvent ev);
    }
}
