/*
 * Builds the body that deletes one forum post, named by disscussid, on behalf of uid.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 删除帖子.
 */
public class DeleteDiscussRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String disscussid;

	public DeleteDiscussRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setDisscussid(String disscussid) {
		this.disscussid = disscussid;
	}
}
