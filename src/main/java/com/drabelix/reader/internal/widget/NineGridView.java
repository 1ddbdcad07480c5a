/*
 * Lays adapter items out as a fixed grid of rows by columns, 3 by 3 by default, built from one
 * horizontal LinearLayout per row, with every row and cell weighted equally. The grid is rebuilt
 * from scratch when the adapter is set, when it reports a change or invalidation, and on reattach
 * after a detach. Clicks are reported with the item's adapter position. Detaching unregisters the
 * observer and empties the click list and both recyclers.
 */
package com.drabelix.reader.internal.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class NineGridView extends LinearLayout implements View.OnClickListener {
    protected ViewRecycler recyclerOne = new ViewRecycler();
    protected ViewRecycler recyclerTwo = new ViewRecycler();
    private int columns;
    private int rows;
    private List<View> childViews;
    private OnItemClickListener itemClickListener;
    private BaseAdapter adapter;
    private AdapterObserver adapterObserver;

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setGridSize(3, 3);
        childViews = new ArrayList<>();
        adapterObserver = new AdapterObserver();
    }

    /**
     * Only stores the sizes; the grid picks them up at the next rebuild, such as setAdapter or a
     * data change.
     */
    public void setGridSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * The new adapter must not be null, since an observer is registered on it.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            if (adapterObserver != null) {
                this.adapter.unregisterDataSetObserver(adapterObserver);
            }
        }
        this.adapter = adapter;
        adapterObserver = new AdapterObserver();
        adapter.registerDataSetObserver(adapterObserver);
        rebuildViews();
        requestLayout();
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void rebuildViews() {
        childViews.clear();
        removeAllViews();
        // With no adapter or no items the grid is left empty.
        if (null == adapter || adapter.getCount() <= 0) {
            return;
        }
        for (int i = 0; i < rows; i++) {
            LinearLayout rowView = new LinearLayout(getContext());
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setGravity(Gravity.LEFT | Gravity.TOP);
            // Height 0 with weight 1 gives each row an equal share of the grid's height.
            rowView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            for (int j = 0; j < columns; j++) {
                // Row-major index: in a 3-column grid, row 1 column 2 is item 5. Items at rows *
                // columns or beyond are never shown.
                int index = i * columns + j;
                if (index < adapter.getCount()) {
                    View view = adapter.getView(index, null, null);
                    view.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    view.setOnClickListener(this);
                    rowView.addView(view);
                    // Placeholders are appended too, so a position in childViews equals the
                    // adapter position.
                    childViews.add(view);
                } else {
                    // 空位用不可见的占位视图填充
                    View view = adapter.getView(0, null, null);
                    view.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    view.setVisibility(INVISIBLE);
                    rowView.addView(view);
                    childViews.add(view);
                }
            }
            addView(rowView);
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // Linear search of childViews, whose index is the adapter position.
            for (int i = 0; i < childViews.size(); i++) {
                if (v == childViews.get(i)) {
                    itemClickListener.onItemClick(this, i);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers after a detach has nulled the observer, and rebuilds the grid, whose click
        // lookup the detach cleared and whose data may have changed meanwhile.
        if (adapter != null && adapterObserver == null) {
            adapterObserver = new AdapterObserver();
            adapter.registerDataSetObserver(adapterObserver);
            rebuildViews();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != adapter) {
            adapter.unregisterDataSetObserver(adapterObserver);
            adapterObserver = null;
        }
        childViews.clear();

        // Removes the views held by both recyclers from this layout before clearing them.
        List<View> scrap = recyclerOne.getViews();
        for (int i = 0; i < scrap.size(); i++) {
            View item = scrap.get(i);
            removeDetachedView(item, false);
        }
        recyclerOne.clear();

        scrap = recyclerTwo.getViews();
        for (int i = 0; i < scrap.size(); i++) {
            View item = scrap.get(i);
            removeDetachedView(item, false);
        }
        recyclerTwo.clear();
    }

    public interface OnItemClickListener {
        void onItemClick(NineGridView sgv, int position);
    }

    /**
     * Both a change and an invalidation rebuild every cell.
     */
    class AdapterObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            rebuildViews();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            rebuildViews();
            requestLayout();
        }


    }
}
