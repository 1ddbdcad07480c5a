/*
 * Settings row where rightText and hasNew have getters only, so they keep what they were built
 * with, while id, leftText, useWhat and checked can be set.
 */
package com.drabelix.reader.internal.entity;

/**
 * A row of a settings list: useWhat 1 shows an arrow, 2 a switch.
 */
public class SegmentItem {
	private int id;
	private String leftText;
	private String rightText;
	/**
	 * Plain int; values other than 1 and 2 have no meaning here.
	 */
	private int useWhat;
	private boolean checked;
	private boolean hasNew;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLeftText() {
		return leftText;
	}

	public void setLeftText(String leftText) {
		this.leftText = leftText;
	}

	public String getRightText() {
		return rightText;
	}

	public int getUseWhat() {
		return useWhat;
	}

	public void setUseWhat(int useWhat) {
		this.useWhat = useWhat;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isHasNew() {
		return hasNew;
	}
}
