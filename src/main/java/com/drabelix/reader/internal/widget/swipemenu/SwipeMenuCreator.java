/*
 * Called once for each newly built row, to fill that row's menu.
 */
package com.drabelix.reader.internal.widget.swipemenu;

/**
 * Fills the menu of each new row; viewType is the adapter's view type of that row.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu, int viewType);
}
