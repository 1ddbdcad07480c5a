/*
 * Builds the sign-in body; the password is kept in the field exactly as passed to setPassword,
 * with no change made here.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 登录: username is the mobile number; the reply is a LoginKuaiTingResponse.
 */
public class LoginKuaiTingRequest extends SimpleRequest {

	@Expose
	private String username;
	@Expose
	private String password;

	public LoginKuaiTingRequest(Context context) {
		super(context);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
