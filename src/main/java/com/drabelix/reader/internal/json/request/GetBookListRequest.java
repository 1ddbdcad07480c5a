/*
 * Builds a paged request for uid's book list; page is a String such as "1".
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 书单.
 */
public class GetBookListRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String page;

	public GetBookListRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
