/*
 * Requests comments of one discussion under the derived action discusscomentslist, sending the
 * discussion id and a page number kept as a string.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 获取讨论分享评论列表
 */
public class DiscussComentsListRequest extends SimpleRequest {
	
	@Expose
	private String disscussid;
	/**
	 * Starts at "1", so a request sent without setPage asks for that page.
	 */
	@Expose
	private String page = "1";
	
	public DiscussComentsListRequest(Context context) {
		super(context);
	}

	public String getDisscussid() {
		return disscussid;
	}

	public void setDisscussid(String disscussid) {
		this.disscussid = disscussid;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
