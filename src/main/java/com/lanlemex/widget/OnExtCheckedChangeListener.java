/*
 * A callback that reports a view together with its new checked state.
 */
package com.lanlemex.widget;

import android.view.View;

public interface OnExtCheckedChangeListener {

	public void onExtCheckedChanged(View v, boolean checked);
	
}
