/*
 * Keeps menu items in insertion order; add returns each new item so display flags can be chained
 * onto it.
 */
package com.lanlemex.model;

import java.util.ArrayList;
import java.util.List;

public class APMenu {
	private List<APMenuItem> menuItems = new ArrayList<APMenuItem>();

	public APMenuItem add(int id, int iconResId, String name) {
		APMenuItem item = new APMenuItem(id, iconResId, name);
		this.menuItems.add(item);
		return item;
	}

	public List<APMenuItem> getMenuItems() {
		// Hands out the live list, not a copy.
		return this.menuItems;
	}
}
