/*
 * Getter-only reply record; updateTime is a millisecond count kept as a String, so callers parse
 * it before formatting a date.
 */
package com.drabelix.reader.internal.entity;

/**
 * A reply to a book comment; updateTime in milliseconds.
 */
public class BookCommentReply {
	private String id;
	private String userName;
	private String avatar;
	private String content;
	private String updateTime;

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}

	public String getUpdateTime() {
		return updateTime;
	}
}
