/*
 * Mutable record of one reading session, filled through its setters and read back by its getters;
 * UserReadRequestInfo copies userId, bookName, startTime and duration from it, so endTime never
 * leaves this object through that path.
 */
package com.drabelix.reader.internal.entity;

/**
 * One reading session: the times in milliseconds, duration the time spent reading.
 */
public class UserReadInfo {
	private String userId;
	private String bookName;
	private long startTime;
	private long endTime;
	/**
	 * Nothing here derives duration from startTime and endTime; whoever fills the object must set
	 * it.
	 */
	private long duration;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
