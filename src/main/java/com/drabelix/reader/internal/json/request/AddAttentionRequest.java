/*
 * Builds the body of a follow action: the caller sets uid and ouid, and the Context only goes to
 * SimpleRequest's constructor.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 关注用户: uid follows ouid.
 */
public class AddAttentionRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String ouid;

	public AddAttentionRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setOuid(String ouid) {
		this.ouid = ouid;
	}
}
