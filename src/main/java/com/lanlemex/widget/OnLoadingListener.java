/*
 * A callback that receives loading progress as an int percent.
 */
package com.lanlemex.widget;

public interface OnLoadingListener {

	public void onLoading(int percent);
	
}
