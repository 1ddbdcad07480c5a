/*
 * Checks APActionBar's menu split. An APMenu with one text item and two "more" items is set on a
 * bar inside a plain Activity. The bar's action layout then holds two cells: the inline action and
 * the more button. The inline cell reports its id straight to the listener. The more cell opens
 * the bar's menuWindow popup, which lists the more items; a click on one of them reports its id
 * and closes the popup.
 */
package com.lanlemex.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The action bar's menu: inline actions, and the rest in the "more" popup. */
@RunWith(RobolectricTestRunner.class)
public class APActionBarTest {

    @Test
    public void moreItemsOpenInThePopupAndReportTheirId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        APActionBar bar = new APActionBar(activity);
        activity.setContentView(bar);
        final List<Integer> actions = new ArrayList<Integer>();
        bar.setOnActionBarListener(new APActionBar.OnActionBarListener() {
            @Override
            public void onActionUp(APActionBar actionBar) {
            }

            @Override
            public void onAction(APActionBar actionBar, int id, View view) {
                // Ids are collected in click order, so index 0 is the inline action and index 1
                // the popup row.
                actions.add(id);
            }
        });
        APMenu menu = new APMenu();
        // The first argument is the id the listener later reports: 1 here, 3 for "清空已读".
        menu.add(1, -1, "搜索").showAsText();
        menu.add(2, -1, "风格切换").showAtMore();
        menu.add(3, -1, "清空已读").showAtMore();
        bar.setMenu(menu);

        ListLayout actionsLayout = (ListLayout) bar.findViewById(ResourceUtil.getId(activity, "layout_actions"));
        // Two cells: the one text action, plus one more cell that stands for both showAtMore
        // items.
        assertEquals(2, actionsLayout.getAdapter().getCount());
        childAt(actionsLayout, 0).performClick();
        assertEquals(1, (int) actions.get(0));

        childAt(actionsLayout, 1).performClick();
        PopupWindow popup = bar.menuWindow;
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(ResourceUtil.getId(activity, "list_view"));
        assertEquals(2, list.getAdapter().getCount());
        // getView builds the second row so its title can be checked and the row passed to
        // performItemClick.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("清空已读", ((TextView) row.findViewById(ResourceUtil.getId(activity, "name"))).getText().toString());
        list.performItemClick(row, 1, 1);
        assertEquals(3, (int) actions.get(1));
        assertFalse(popup.isShowing());
    }

    /** The n-th action cell, skipping the dividers between cells. */
    private static View childAt(ListLayout layout, int n) {
        int cell = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Cells are the children with click listeners; dividers have none. The post-increment
            // compares before counting, so n = 1 returns the second clickable child.
            if (child.hasOnClickListeners() && cell++ == n) {
                return child;
            }
        }
        // Fails with the index when the layout has fewer clickable cells than asked for.
        throw new AssertionError("no action cell " + n);
    }
}
