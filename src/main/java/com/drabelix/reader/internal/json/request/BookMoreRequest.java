/*
 * Builds the body that asks for more chapters of bookid on behalf of uid; each setter only stores
 * its value.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 催更: asks for more chapters of the book.
 */
public class BookMoreRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String bookid;

	public BookMoreRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
}
