/*
 * ListView that measures tall enough for every item, so it does not scroll on its own. It starts
 * non-clickable and disabled until setItemClick(true).
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListview extends ListView {
    public NoScrollListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setPressed(false);
        setEnabled(false);
    }

    public void setItemClick(boolean isItemClick) {
        setClickable(isItemClick);
        setPressed(isItemClick);
        setEnabled(isItemClick);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以最大高度测量，使所有条目完全展开
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
