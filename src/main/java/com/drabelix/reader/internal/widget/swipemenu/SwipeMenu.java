/*
 * Collects, in the order added, the items a creator puts in one row's menu; getMenuItems hands out
 * the live list, not a copy.
 */
package com.drabelix.reader.internal.widget.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions behind one row of a {@link SwipeMenuListView}, filled by its {@link SwipeMenuCreator}.
 */
public class SwipeMenu {

	private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
