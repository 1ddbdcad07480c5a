/*
 * Drives a drop-down list inside a host layout: bindViews looks up the container and list, show
 * fills the list with the names of the given menu items and makes the container visible, and a tap
 * on an item or on the container closes it. The listener hears each open and close along with the
 * tag given to show, and each chosen item. bindViews must run before show, hide or isShowing,
 * since they read the views it sets.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ListLayout;
import com.drabelix.reader.internal.adapter.SimpleTextAdapter;
import com.drabelix.reader.internal.entity.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class DropDownMenu implements View.OnClickListener, ListLayout.OnItemClickListener {

	protected Context context;
	private LinearLayout spinnerContent;
	private ListLayout listSpinner;
	/**
	 * Display names, kept in the same order as menuItems so one list position indexes both.
	 */
	private List<String> items;

	private SimpleTextAdapter adapter;
	private List<MenuItem> menuItems;
	private DropDownListener listener;
	private String tag;

	public DropDownMenu(Context context) {
		this.context = context;
		items = new ArrayList<String>();
		adapter = new SimpleTextAdapter(context, items);
		menuItems = new ArrayList<MenuItem>();
		this.tag = "";
	}

	public void setOnSpinnerListener(DropDownListener listener) {
		this.listener = listener;
	}

	// 设置布局下拉框
	public void bindViews(View v) {
		spinnerContent = (LinearLayout) v.findViewById(ResourceUtil.getId(
				context, "layout_spinner_content"));
		listSpinner = (ListLayout) v.findViewById(ResourceUtil.getId(context,
				"list_spinner_content"));
		spinnerContent.setOnClickListener(this);
		listSpinner.setOnItemClickListener(this);
	}

	public void show(String tag, List<MenuItem> items) {
		this.tag = tag;
		spinnerContent.setVisibility(View.VISIBLE);
		menuItems.clear();
		if (items != null) {
			menuItems.addAll(items);
		}
		// Names are rebuilt from the copied menu items, and setting the adapter again makes the
		// list redraw them; a null list leaves the menu empty but still shown.
		this.items.clear();
		for (int i = 0; i < menuItems.size(); i++) {
			this.items.add(menuItems.get(i).getName());
		}
		listSpinner.setAdapter(adapter);
		if (listener != null) {
			listener.onVisibilityChanged(tag, true);
		}
	}

	public void hide() {
		// Only a visible menu is hidden, so repeated calls report the close once.
		if (spinnerContent.getVisibility() == View.VISIBLE) {
			spinnerContent.setVisibility(View.GONE);
			if (listener != null) {
				listener.onVisibilityChanged(tag, false);
			}
		}
	}

	public String getTag() {
		return tag;
	}

	public boolean isShowing() {
		return spinnerContent.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		if (spinnerContent == v) {
			hide();
		}
	}

	@Override
	public void onItemClick(ListLayout parent, int position, View view) {
		// A position past the item list picks nothing, yet the menu still closes.
		if (position < menuItems.size()) {
			MenuItem item = menuItems.get(position);
			if (listener != null) {
				listener.onItemSelected(tag, item);
			}
		}
		hide();
	}

	public static interface DropDownListener {

		public void onVisibilityChanged(String tag, boolean isVisible);

		public void onItemSelected(String tag, MenuItem menuItem);
	}

}
