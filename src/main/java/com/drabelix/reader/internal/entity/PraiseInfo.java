/*
 * Getter-only praise record; status is a plain int compared with 1, and createTime is a
 * millisecond String that must be parsed before formatting.
 */
package com.drabelix.reader.internal.entity;

/**
 * A praise (好评) the user uploaded; status 1 while it is checked. appStore is the store code, createTime in milliseconds.
 */
public class PraiseInfo {
	private String id;
	private int status;
	private String appStore;
	/**
	 * Kept as a string, so it is compared as text.
	 */
	private String version;
	private String image;
	private String msg;
	private int coin;
	private String createTime;

	public String getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getAppStore() {
		return appStore;
	}

	public String getVersion() {
		return version;
	}

	public String getImage() {
		return image;
	}

	public String getMsg() {
		return msg;
	}

	public int getCoin() {
		return coin;
	}

	public String getCreateTime() {
		return createTime;
	}
}
