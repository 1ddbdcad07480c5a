/*
 * GridView that measures itself tall enough for all its rows, so it does not scroll on its own. It
 * starts non-clickable and disabled until setItemClick(true).
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridview extends GridView {

    public NoScrollGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setPressed(false);
        setEnabled(false);
    }

    public NoScrollGridview(Context context) {
        super(context);
        setClickable(false);
        setPressed(false);
        setEnabled(false);
    }

    public NoScrollGridview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(false);
        setPressed(false);
        setEnabled(false);

    }

    public void setItemClick(boolean isItemClick) {
        setClickable(isItemClick);
        // Unlike the list version, this leaves the pressed state alone.
        setEnabled(isItemClick);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以最大高度测量，使所有条目完全展开
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // AT_MOST with Integer.MAX_VALUE >> 2, the largest size that fits the MeasureSpec size
        // bits, lets the grid take the full height of its content.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
