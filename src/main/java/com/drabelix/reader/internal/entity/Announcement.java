/*
 * Getter-only record; publishdate stays a raw millisecond count, and any date formatting is left
 * to the caller.
 */
package com.drabelix.reader.internal.entity;

/**
 * 公告. publishdate is the publishing time in milliseconds.
 */
public class Announcement {
	private String title;
	private String description;
	private long publishdate;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getPublishdate() {
		return publishdate;
	}
}
