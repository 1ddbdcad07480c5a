/*
 * Getter-only; createTime is milliseconds stored as a String, so parse it to long before
 * formatting.
 */
package com.drabelix.reader.internal.entity;

/**
 * A notice to the user; createTime in milliseconds.
 */
public class Notice {
	private String title;
	private String content;
	private String createTime;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}
}
