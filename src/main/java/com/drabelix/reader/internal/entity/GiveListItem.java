/*
 * Getter-only coin grant; type is a plain int that callers compare with 20001 to 20004, and
 * declare is a second text besides description.
 */
package com.drabelix.reader.internal.entity;

/**
 * A record of coins given to the user; type 20001 to 20004 tells why.
 */
public class GiveListItem {
	private int type;
	private int coins;
	private String description;
	private String declare;
	private long createTime;

	public int getType() {
		return type;
	}

	public int getCoins() {
		return coins;
	}

	public String getDescription() {
		return description;
	}

	public String getDeclare() {
		return declare;
	}

	public long getCreateTime() {
		return createTime;
	}
}
