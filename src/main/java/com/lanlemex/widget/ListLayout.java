/*
 * Lays out one child view per adapter item without scrolling, and rebuilds every child whenever
 * the adapter reports a change. setAdapter moves the data observer to the new adapter and calls
 * fillData. fillData clears all children, creates each item view, makes this layout its click and
 * long-click listener, and puts a divider between items, taken from a layout resource or from the
 * OnLayoutListener. Dividers stay out of viewList, so a click position equals the adapter
 * position.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ListLayout extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
    private BaseAdapter adapter;
    private AdapterDataSetObserver dataSetObserver; // Adapter数据变化监听器
    /**
     * Item views in adapter order, without dividers; an index here is the position passed to the
     * item listeners.
     */
    private List<View> viewList;
    /**
     * -1 means no divider layout; addDividerView then falls back to the layout listener.
     */
    private int dividerResId; // 分隔线
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnLayoutListener layoutListener;

    public ListLayout(Context context)
    {
        super(context);
        myInit(context, null);
    }

    public ListLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        myInit(context, attrs);
    }

    private void myInit(Context context, AttributeSet attrs)
    {
        viewList = new ArrayList<View>();
        dividerResId = -1;
    }

    /**
     * 设置适配器
     * 
     * @param adapter
     *            适配器
     */
    public void setAdapter(BaseAdapter adapter)
    {
        // 旧Adapter移除监听器
        if (this.adapter != null && dataSetObserver != null)
        {
            // Unregisters first so changes in the old adapter no longer rebuild this layout.
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        // 赋值
        this.adapter = adapter;

        // 新Adapter添加监听器
        if (this.adapter != null)
        {
            this.dataSetObserver = new AdapterDataSetObserver();
            this.adapter.registerDataSetObserver(this.dataSetObserver);
        }

        // 填充
        fillData();
    }

    /**
     * 填充数据，使用Adapter的getView()方法填充
     */
    private void fillData()
    {
        // 所有页面移除
        viewList.clear();
        // Also drops the old dividers, which viewList never held.
        removeAllViews();

        // 添加
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            // 内容
            View view = adapter.getView(i, null, this);
            viewList.add(view);
            addView(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            // 需要分割线
            if (i < adapter.getCount() - 1)
            {
                addDividerView();
            }
        }

        requestLayout();
        invalidate();
    }

    /**
     * 获取适配器
     * 
     * @return 适配器
     */
    public BaseAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * 添加分隔线
     */
    private void addDividerView()
    {
        if (dividerResId != -1)
        {
            // Inflating with this layout as root adds the divider straight as a child.
            LayoutInflater.from(getContext()).inflate(dividerResId, this);
        }
        else if (layoutListener != null)
        {
            // The listener is expected to add its own divider view to this layout.
            layoutListener.onCreateDividerView(this);
        }
    }

    /**
     * 设置分隔布局
     * 
     * @param dividerResId
     *            分隔布局ID
     */
    public void setDividerResourceId(int dividerResId)
    {
        // Applies from the next fillData; dividers already shown are not rebuilt.
        this.dividerResId = dividerResId;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        itemLongClickListener = listener;
    }

    public void setOnLayoutListener(OnLayoutListener listener)
    {
        layoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        if (layoutListener != null)
        {
            // Fires after every layout pass, once the children are placed.
            layoutListener.onLayoutEnded(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        // 寻找当前条目
        int viewIndex = -1;
        // Matches by identity; a view not in viewList leaves index -1 and triggers nothing.
        for (int i = 0; i < viewList.size(); i++)
        {
            if (v == viewList.get(i))
            {
                viewIndex = i;
                break;
            }
        }

        // 触发事件
        if (-1 != viewIndex && itemClickListener != null)
        {
            itemClickListener.onItemClick(this, viewIndex, v);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // 寻找当前条目
        int viewIndex = -1;
        for (int i = 0; i < viewList.size(); i++)
        {
            if (v == viewList.get(i))
            {
                viewIndex = i;
                break;
            }
        }

        // 触发事件
        if (-1 != viewIndex && itemLongClickListener != null)
        {
            itemLongClickListener.onItemLongClick(this, viewIndex, v);
        }

        // Reports the long click as handled even without a listener, so no normal click follows
        // it.
        return true;
    }

    /**
     * Adapter数据变化监听器
     */
    class AdapterDataSetObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            // Both a change and an invalidation rebuild every child from the current adapter.
            fillData();
        }

        @Override
        public void onInvalidated()
        {
            fillData();
        }
    }

    public interface OnItemClickListener
    {
        void onItemClick(ListLayout parent, int index, View view);
    }

    public interface OnItemLongClickListener
    {
        void onItemLongClick(ListLayout parent, int index, View view);
    }

    /**
     * A class with empty default methods, so callers override only the callbacks they need.
     */
    public class OnLayoutListener
    {
        public void onLayoutEnded(ListLayout listLayout)
        {
        }

        public void onCreateDividerView(ListLayout listLayout)
        {
        }
    }
}
