/*
 * TextView that always reports itself as focused, so a marquee-ellipsized line keeps scrolling.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Marquee Effect for TextView.
 */
public class AlwaysMarqueeTextView extends TextView {

    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TextView runs its marquee only while focused, so returning true lets several of these views
     * scroll at once.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
