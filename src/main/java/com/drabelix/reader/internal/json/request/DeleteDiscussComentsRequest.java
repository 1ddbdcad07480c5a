/*
 * Builds the body that deletes one reply of a forum post, named by discusscomentsid, on behalf of
 * uid; each value is stored as given.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 删除回帖.
 */
public class DeleteDiscussComentsRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String discusscomentsid;

	public DeleteDiscussComentsRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setDiscusscomentsid(String discusscomentsid) {
		this.discusscomentsid = discusscomentsid;
	}
}
