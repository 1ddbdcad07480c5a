/*
 * Click handler bound to one block of a row. It keeps the parent, position and block id given at
 * construction and forwards them to an OnItemBlockClickListener on each click.
 */
package com.lanlemex.adapter;

import android.view.View;

public class SimpleItemBlockClickListener implements View.OnClickListener {

	OnItemBlockClickListener listener;
	View parent;
	View view;
	int position;
	int blockId;

	public SimpleItemBlockClickListener(View parent, View view, int position,
			int blockId, OnItemBlockClickListener listener) {
		super();
		this.parent = parent;
		this.view = view;
		this.position = position;
		this.blockId = blockId;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (null != listener) {
			// Passes the clicked view v rather than the stored view field. Nothing happens when
			// listener is null.
			listener.onItemBlockClick(parent, v, position, blockId);
		}

	}

}
