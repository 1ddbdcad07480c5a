/*
 * Builds a request for a user's profile; uid and ouid have separate setters, and ouid stays null
 * unless setOuid is called.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 用户信息 of ouid (of uid when ouid is empty), seen by uid.
 */
public class KtUserInfoRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String ouid;

	public KtUserInfoRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setOuid(String ouid) {
		this.ouid = ouid;
	}
}
