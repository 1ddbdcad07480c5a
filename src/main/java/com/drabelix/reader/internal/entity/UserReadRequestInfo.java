/*
 * Turns a UserReadInfo into an all-text copy by string concatenation, so a start time of 1500
 * becomes "1500"; endTime is not copied.
 */
package com.drabelix.reader.internal.entity;

/**
 * A reading session as uploaded: the same keys and text values as the single upload form.
 */
public class UserReadRequestInfo {
	private String userId;
	private String bookName;
	private String startTime;
	private String duration;

	/**
	 * info must not be null, since its getters are called directly.
	 */
	public UserReadRequestInfo(UserReadInfo info) {
		userId = info.getUserId();
		bookName = info.getBookName();
		startTime = "" + info.getStartTime();
		duration = "" + info.getDuration();
	}
}
