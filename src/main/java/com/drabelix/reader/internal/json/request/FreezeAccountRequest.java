/*
 * Builds the body of an account freeze; adminuid and uid are separate String fields, so swapping
 * the two setter calls names the wrong account.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 冻结帐号: the administrator adminuid freezes uid.
 */
public class FreezeAccountRequest extends SimpleRequest {
	@Expose
	private String adminuid;
	@Expose
	private String uid;

	public FreezeAccountRequest(Context context) {
		super(context);
	}

	public void setAdminuid(String adminuid) {
		this.adminuid = adminuid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
