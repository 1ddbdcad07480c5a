/*
 * Callback for a click on one block inside a list row.
 */
package com.lanlemex.adapter;

import android.view.View;

public interface OnItemBlockClickListener {
	public void onItemBlockClick(View parent,View view,int position,int blockId);
}
