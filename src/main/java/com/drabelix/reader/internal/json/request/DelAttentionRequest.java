/*
 * Builds the body that undoes a follow, the counterpart of AddAttentionRequest with the same uid
 * and ouid fields.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 取消关注: uid no longer follows ouid.
 */
public class DelAttentionRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String ouid;

	public DelAttentionRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setOuid(String ouid) {
		this.ouid = ouid;
	}
}
