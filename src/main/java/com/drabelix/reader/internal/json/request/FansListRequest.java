/*
 * Builds a paged request for the followers of ouid, with the same fields as AttentionListRequest;
 * page is a String such as "1".
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 粉丝列表 of ouid, seen by uid.
 */
public class FansListRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String ouid;
	@Expose
	private String page;

	public FansListRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setOuid(String ouid) {
		this.ouid = ouid;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
