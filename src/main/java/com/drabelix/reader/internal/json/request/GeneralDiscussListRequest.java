/*
 * Builds a paged request for forum posts filtered by category and ordered by sort, with uid and
 * all three values sent as Strings.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 帖子列表: category and sort are the values of the forum menus.
 */
public class GeneralDiscussListRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String category;
	@Expose
	private String sort;
	/**
	 * A String, so the caller forms each page itself, for example "2" after "1".
	 */
	@Expose
	private String page;

	public GeneralDiscussListRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
