/*
 * Builds the body of a review post: uid writes text about bookid, and any field never set stays
 * null in the request.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 发表书评.
 */
public class AddBookReviewRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String bookid;
	@Expose
	private String text;

	public AddBookReviewRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setText(String text) {
		this.text = text;
	}
}
