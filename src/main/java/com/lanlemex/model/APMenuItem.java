/*
 * Holds one menu entry's id, icon resource and name, plus three independent display flags; each
 * no-argument flag method sets its flag and returns the item, so calls chain after APMenu.add.
 */
package com.lanlemex.model;

public class APMenuItem {
	public int id;
	public int iconResId;
	public String name;
	public boolean showAsIcon;
	public boolean showAsText;
	public boolean showAtMore;
	
	public boolean isShowAsIcon() {
		return showAsIcon;
	}

	public void setShowAsIcon(boolean showAsIcon) {
		this.showAsIcon = showAsIcon;
	}

	public APMenuItem(int id, int iconResId, String name) {
		this.id = id;
		this.iconResId = iconResId;
		this.name = name;
	}
	
	// 任何情况都显示在ActionBar, 如果显示不下, 就显示在ICON ACTION
	public APMenuItem showAsIcon() {
		this.showAsIcon = true;
		return this; 
	}
	
	// 显示在ActionBar, 文字 ACTION 上
	public APMenuItem showAsText() {
		this.showAsText = true;
		return this; 
	}
	
	// 显示在ActionBar, 更多 ACTION 上
	public APMenuItem showAtMore() {
		this.showAtMore = true;
		return this; 
	}

	/**
	 * Clears only showAsIcon; showAsText and showAtMore keep their values, and several flags may
	 * be true at once.
	 */
	public APMenuItem unShowAsIcon() {
		this.showAsIcon = false;
		return this;
	}
}
