/*
 * Read-only review record filled from JSON: the reviewer's nickname and image, the text, and
 * reviewtime as a string, which must be parsed and scaled to milliseconds before it is used with
 * Date.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A review of a book; reviewtime in seconds.
 */
public class BookReviewInfo {
	@Expose
	private String nickname;
	@Expose
	private String image;
	@Expose
	private String text;
	@Expose
	private String reviewtime;

	public String getNickname() {
		return nickname;
	}

	public String getImage() {
		return image;
	}

	public String getText() {
		return text;
	}

	public String getReviewtime() {
		return reviewtime;
	}
}
