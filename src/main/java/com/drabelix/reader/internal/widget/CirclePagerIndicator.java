/*
 * Shows a row of small round dots; the dot at the current position uses the bg_actionbar color and
 * the rest are gray. setIndicator rebuilds the row on each call: it hands every current child to
 * viewRecycler and detaches them all. It then adds one dot per index, reusing a view from the
 * recycler or creating a new 4dp dot. On detach from the window, views still held by the recycler
 * are removed as detached children and the recycler is cleared.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlemex.util.PixelUtil;
import com.lanlemex.util.ResourceUtil;

import java.util.List;

/**
 * Pager Indicator, the style is circle;
 */
public class CirclePagerIndicator extends LinearLayout {

    private int indicatorCount;
    private int indicatorPosition;
    private ViewRecycler viewRecycler;

    public CirclePagerIndicator(Context context) {
        super(context);
        viewRecycler = new ViewRecycler();
        init(context, null);
    }

    public CirclePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewRecycler = new ViewRecycler();
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setWillNotDraw(false);
    }

    /**
     * e.g. setIndicator(3, 1) leaves three dots with the middle one colored. A position outside 0
     * to count - 1 colors none, and a count of 0 leaves the row empty.
     */
    public void setIndicator(int indicatorCount, int indicatorPosition) {
        // Recycle the children views.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            viewRecycler.recycle(view);
        }
        // Detach all the child views.
        detachAllViewsFromParent();
        this.indicatorCount = indicatorCount;
        this.indicatorPosition = indicatorPosition;
        for (int i = 0; i < indicatorCount; i++) {
            View view = viewRecycler.obtain();
            // When obtain gives null, a fresh dot is created.
            if (view == null) {
                view = createDotView();
            }
            Drawable drawable = view.getBackground();
            // Recolors only ShapeDrawable backgrounds, which is the kind createDotDrawable makes.
            if (drawable instanceof ShapeDrawable) {
                boolean positionEquals = i == indicatorPosition;
                int bgColor = getContext().getResources().getColor(ResourceUtil.getColorId(getContext(), "bg_actionbar"));
                ((ShapeDrawable) drawable).getPaint().setColor(positionEquals ? bgColor : Color.GRAY);
            }
            addView(view);
        }
        requestLayout();
    }

    public int getIndicatorCount() {
        return indicatorCount;
    }

    public int getIndicatorPosition() {
        return indicatorPosition;
    }

    private View createDotView() {
        // Each dot is size square with size margins on the left and right, so a 4dp dot takes 12dp
        // of width.
        int size = PixelUtil.dpToPx(getContext(), 4);
        View view = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(size, 0, size, 0);
        view.setLayoutParams(lp);
        view.setBackgroundDrawable(createDotDrawable());
        return view;
    }

    private Drawable createDotDrawable() {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setColor(Color.GRAY);
        return drawable;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // setIndicator left these views detached, so removeDetachedView finishes their removal;
        // false means no removal animation.
        List<View> views = viewRecycler.getViews();
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            removeDetachedView(view, false);
        }
        viewRecycler.clear();
    }
}
