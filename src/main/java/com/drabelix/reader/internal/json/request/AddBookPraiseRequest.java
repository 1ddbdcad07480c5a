/*
 * Builds the body of a like action on one book: the caller sets uid and bookid, and each setter
 * only stores its value.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 给书籍点赞.
 */
public class AddBookPraiseRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String bookid;

	public AddBookPraiseRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
}
