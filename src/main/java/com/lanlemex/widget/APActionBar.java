/*
 * A custom action bar view that inflates its own layout, with an up/home area, a title slot and a
 * row of action cells, and sends taps to one OnActionBarListener. setMenu splits an APMenu into
 * inline items and overflow items by each item's showAtMore flag. The inline list feeds the
 * ListLayout adapter, and the overflow list feeds a popup list opened from the cell past the last
 * inline item. Both item-click callbacks map a position back into the matching list and pass that
 * item's id to the listener. Child views are only looked up outside edit mode, so the setters need
 * a real runtime inflate.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.adapter.ActionMenuAdapter;
import com.lanlemex.adapter.ListMenuAdapter;
import com.lanlemex.model.APMenu;
import com.lanlemex.model.APMenuItem;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to three sources: clicks on the up area, taps on inline ListLayout cells, and row taps
 * in the overflow popup's ListView.
 */
public class APActionBar extends FrameLayout
        implements View.OnClickListener, AdapterView.OnItemClickListener, ListLayout.OnItemClickListener {

    protected LinearLayout layoutUp;
    protected ImageView imageUp;
    protected TextView textHome;
    protected FrameLayout layoutTitle;
    protected TextView textTitle;
    protected ListLayout layoutActions;
    private Context context;
    private OnActionBarListener listener;
    /**
     * Items shown inline in the bar; the ActionMenuAdapter is built over this same list object,
     * and inline cell positions index into it.
     */
    protected List<APMenuItem> menuItemList;
    /**
     * Items with showAtMore set; they are shown only in the popup, and popup row positions index
     * into this list.
     */
    protected List<APMenuItem> moreMenuItemList;
    private RelativeLayout baseBackLayout;
    /**
     * The overflow popup currently shown, or null; showMore replaces it and the overflow click
     * handler clears it.
     */
    protected PopupWindow menuWindow;

    /**
     * Optional view made visible while the overflow popup is open and hidden again when it is
     * dismissed.
     */
    private View markView;

    public APActionBar(Context context) {
        super(context);
        init(context, null);
    }

    public APActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public APActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // In a layout preview nothing is inflated, so the view fields stay null there.
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ap_include_actionbar"), this, true);

            this.layoutUp = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_up"));
            this.imageUp = (ImageView) findViewById(ResourceUtil.getId(context, "action_up"));
            this.textHome = (TextView) findViewById(ResourceUtil.getId(context, "action_home"));
            this.layoutTitle = (FrameLayout) findViewById(ResourceUtil.getId(context, "layout_title"));
            this.textTitle = (TextView) findViewById(ResourceUtil.getId(context, "action_title"));
            this.layoutActions = (ListLayout) findViewById(ResourceUtil.getId(context, "layout_actions"));
            this.baseBackLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "base_layout"));


            layoutUp.setOnClickListener(this);

            layoutActions.setDividerResourceId(ResourceUtil.getLayoutId(context, "ap_item_divider_vertical"));
            layoutActions.setOnItemClickListener(this);
        }
        // The lists are created in both modes, so setMenu can always clear them.
        menuItemList = new ArrayList<APMenuItem>();
        moreMenuItemList = new ArrayList<APMenuItem>();
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        textTitle.setText(title);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        if (enabled) {
            textTitle.setVisibility(VISIBLE);
        } else {
            textTitle.setVisibility(GONE);
        }
        // Any child of the title slot other than textTitle was added by setCustomView, and this
        // pass removes it.
        for (int i = 0; i < layoutTitle.getChildCount(); i++) {
            View child = layoutTitle.getChildAt(i);
            if (child != textTitle) {
                layoutTitle.removeView(child);
            }
        }
    }

    /**
     * Hides the text title and runs its child-removal pass before the new view is added.
     */
    public void setCustomView(View view) {
        setDisplayShowTitleEnabled(false);
        layoutTitle.addView(view);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (enabled) {
            imageUp.setVisibility(VISIBLE);
        } else {
            imageUp.setVisibility(GONE);
        }
        // Tying clickability to the arrow means onActionUp is only reported while the up arrow is
        // shown.
        layoutUp.setClickable(enabled);
    }

    /**
     * Forces the home text visible whatever setDisplayShowHomeEnabled set earlier.
     */
    public void setHome(String text) {
        textHome.setVisibility(VISIBLE);
        textHome.setText(text);
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        if (enabled) {
            textHome.setVisibility(VISIBLE);
        } else {
            textHome.setVisibility(GONE);
        }
    }

    public void setMenu(APMenu menu) {
        // Clearing the old lists makes each call replace the menu rather than append to it.
        // Example: items A (inline), B (showAtMore), C (inline) give inline [A, C] and overflow
        // [B]; the adapter gets true for the overflow flag, and a tap at position 2, past the
        // inline items, opens the popup.
        menuItemList.clear();
        moreMenuItemList.clear();

        List<APMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            APMenuItem item = items.get(i);
            if (!item.showAtMore) {
                menuItemList.add(item);
            } else {
                moreMenuItemList.add(item);
            }
        }
        // With no items in either list, the whole action area is hidden.
        if (menuItemList.size() > 0 || moreMenuItemList.size() > 0) {
            layoutActions.setVisibility(VISIBLE);
            layoutActions.setAdapter(new ActionMenuAdapter(getContext(), menuItemList, moreMenuItemList.size() > 0 ? true : false));
        } else {
            layoutActions.setVisibility(GONE);
        }
    }

    /**
     * Hides the up arrow and home text and brings back the plain title, which also drops any
     * custom title view.
     */
    public void reset() {
        setDisplayHomeAsUpEnabled(false);
        setDisplayShowHomeEnabled(false);
        setDisplayShowTitleEnabled(true);
    }

    /**
     * Builds a new popup on each call over the overflow items; anchor is the tapped bar cell, and
     * the popup drops down below it.
     */
    private void showMore(View anchor) {
        if (moreMenuItemList.size() > 0) {
            // The triangle marker is looked up inside the tapped cell and is only toggled when a
            // mark view is set.
            final ImageView triangleView = (ImageView) anchor.findViewById(ResourceUtil.getId(getContext(), "triangle_view"));

            View view = LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId(getContext(), "ap_menu_actionbar"), null);
            ListView listView = (ListView) view.findViewById(ResourceUtil.getId(getContext(), "list_view"));
            listView.setAdapter(new ListMenuAdapter(getContext(), moreMenuItemList));
            listView.setOnItemClickListener(this);
            // Dismisses an earlier popup before creating the next, so at most one is referenced.
            if (menuWindow != null) {
                menuWindow.dismiss();
                menuWindow = null;
            }
            menuWindow = WindowUtil.generatePopupWindow(getContext(), view, true);
            menuWindow.showAsDropDown(anchor);

            // The dismiss listener hides the triangle and mark view again however the popup
            // closes.
            if (markView != null) {
                triangleView.setVisibility(View.VISIBLE);
                markView.setVisibility(View.VISIBLE);
                menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        triangleView.setVisibility(View.GONE);
                        markView.setVisibility(View.GONE);
                    }
                });
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Only layoutUp registers this listener; the listener is told only when one is set.
        if (layoutUp == v) {
            if (listener != null) {
                listener.onActionUp(this);
            }
        }
    }

    /**
     * Called by the overflow popup's ListView, so position indexes moreMenuItemList. The popup is
     * dismissed after every row tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < moreMenuItemList.size()) {
            if (listener != null) {
                APMenuItem item = moreMenuItemList.get(position);
                listener.onAction(this, item.id, view);
            }
        }
        menuWindow.dismiss();
        menuWindow = null;
    }

    /**
     * Called by the inline ListLayout. Positions below the inline count are actions, and any later
     * position is the overflow cell.
     */
    @Override
    public void onItemClick(ListLayout parent, int position, View view) {
        if (position < menuItemList.size()) {
            if (listener != null) {
                APMenuItem item = menuItemList.get(position);
                listener.onAction(this, item.id, view);
            }
        } else {
            showMore(view);
        }
    }

    /**
     * onActionUp reports the up area; onAction reports the tapped item's id and the view that was
     * tapped.
     */
    public interface OnActionBarListener {
        void onActionUp(APActionBar actionBar);

        void onAction(APActionBar actionBar, int id, View view);
    }

    public void setMarkView(View markView) {
        this.markView = markView;
    }

    /**
     * The colour goes on the inflated base_layout, not on this FrameLayout itself.
     */
    public void setNewBackground(int newRGB) {
        this.baseBackLayout.setBackgroundColor(newRGB);
    }
}
