/*
 * Getter-only; status is a plain int compared with 1, and updateTime is kept as a String.
 */
package com.drabelix.reader.internal.entity;

/**
 * An invited friend; status 1 while the friend has not registered.
 */
public class InviteListInfo {
	private String friendPhone;
	private int status;
	private String updateTime;

	public String getFriendPhone() {
		return friendPhone;
	}

	public int getStatus() {
		return status;
	}

	public String getUpdateTime() {
		return updateTime;
	}
}
