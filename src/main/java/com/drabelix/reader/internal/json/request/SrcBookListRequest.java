/*
 * Builds a paged request for one ranking's books; id names the ranking and page is a String such
 * as "1".
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 排行榜书籍: the books of the ranking id.
 */
public class SrcBookListRequest extends SimpleRequest {
	@Expose
	private String id;
	@Expose
	private String page;

	public SrcBookListRequest(Context context) {
		super(context);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
