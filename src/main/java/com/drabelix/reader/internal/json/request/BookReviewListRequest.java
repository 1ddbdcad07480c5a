/*
 * Builds a paged request for the reviews of bookid; no uid is sent, and page is a String such as
 * "1".
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 书评列表.
 */
public class BookReviewListRequest extends SimpleRequest {
	@Expose
	private String bookid;
	@Expose
	private String page;

	public BookReviewListRequest(Context context) {
		super(context);
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
