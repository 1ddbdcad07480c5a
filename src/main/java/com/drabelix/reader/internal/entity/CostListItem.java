/*
 * Getter-only purchase record; createTime and endTime are longs, and endTime matters only for type
 * 21001.
 */
package com.drabelix.reader.internal.entity;

/**
 * A purchase in the cost list; type 21001 is a privilege valid until endTime.
 */
public class CostListItem {
	private String buyItemName;
	private int coins;
	/**
	 * Plain int; callers compare it with 21001 themselves.
	 */
	private int type;
	private long createTime;
	private long endTime;

	public String getBuyItemName() {
		return buyItemName;
	}

	public int getCoins() {
		return coins;
	}

	public int getType() {
		return type;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
