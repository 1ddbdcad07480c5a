/*
 * Draws a tab-style radio button: a thin line along the bottom, a thicker bar there when checked,
 * and optionally a vertical divider on the right edge unless the button is its parent's last
 * child. The three drawables are built once from colors looked up by name. Their bounds are reset
 * from the view size on each layout pass, and they are painted after the normal button content in
 * onDraw.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioButton;

import com.lanlemex.util.ResourceUtil;

public class HoloRadioButton extends RadioButton
{
    private Drawable mBottomLineDrawable; // 底部线条
    private Drawable mIndicatorDrawable; // 选中指示
    /**
     * Vertical divider on the right edge, drawn only when mIsDividerVisible is true and this view
     * is not the last child.
     */
    private Drawable mDividerDrawable;
    private int mIndicatorHeight; // 底部指示高度
    private Rect mRect; // 边框
    private boolean mIsDividerVisible; // 是否分隔线可见

    public HoloRadioButton(Context context)
    {
        super(context);
        myInit(context, null);
    }

    public HoloRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        myInit(context, attrs);
    }

    @Override
    public void setChecked(boolean checked)
    {
        super.setChecked(checked);
        // Repaints so myDraw sees the new checked state and shows or hides the indicator bar at
        // once.
        invalidate();
    }

    // 初始化
    private void myInit(Context context, AttributeSet attrs)
    {
        // Makes sure onDraw, and so myDraw, is called for this view.
        setWillNotDraw(false);
        mRect = new Rect();
        mIsDividerVisible = false;

        // Density converts dp to pixels, so 4dp at density 2.0 gives an 8 px indicator.
        float density = context.getResources().getDisplayMetrics().density;

        // 底部线条
        int bottomLineColorId = ResourceUtil.getColorId(context, "holo_line_unchecked");
        mBottomLineDrawable = new APColorDrawable(context.getResources()
                .getColor(bottomLineColorId));

        // 底部指示条,4dp
        mIndicatorHeight = (int) (4 * density);
        // 颜色
        int indicatorColorId = ResourceUtil.getColorId(context, "holo_line_checked");
        mIndicatorDrawable = new APColorDrawable(context.getResources().getColor(indicatorColorId));

        // 分割线
        int dividerColorId = ResourceUtil.getColorId(context, "holo_line_divider");
        mDividerDrawable = new APColorDrawable(context.getResources().getColor(dividerColorId));
    }

    // 布局
    private void myLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Bounds are local, starting at 0,0, because onDraw's canvas is already placed at this
        // view; a view laid out from left 100 to right 300 gets width 200.
        mRect.set(0, 0, right - left, bottom - top);
        mBottomLineDrawable.setBounds(mRect.left, mRect.bottom - 1, mRect.right, mRect.bottom);
        mIndicatorDrawable.setBounds(mRect.left, mRect.bottom - mIndicatorHeight, mRect.right,
                mRect.bottom);
        // The divider is 1 px wide and is inset by three indicator heights at each end; with an 8
        // px indicator and 100 px height it spans y 24 to 76.
        mDividerDrawable.setBounds(mRect.right - 1, mRect.top + mIndicatorHeight * 3, mRect.right,
                mRect.bottom - mIndicatorHeight * 3);
    }

    // 绘制
    private void myDraw(Canvas canvas)
    {
        // 底部横线
        mBottomLineDrawable.draw(canvas);
        // 选中指示，底部指示条
        if (isChecked())
            mIndicatorDrawable.draw(canvas);
        // 分割线
        if (mIsDividerVisible && !isLastChild())
            mDividerDrawable.draw(canvas);
    }

    /**
     * Finds this view by identity among the parent's children. Returns true when there is no
     * ViewGroup parent or this view is not found, so no divider is drawn then.
     */
    private boolean isLastChild()
    {
        ViewParent parent = getParent();

        if (parent instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) parent;

            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                if (group.getChildAt(i) == this)
                    return (i == (childCount - 1));
            }
        }

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout on every pass, so the drawable bounds follow the current size.
        myLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Decorations are drawn after the button's own content, so they paint over it.
        myDraw(canvas);
    }
}
