/*
 * Builds the sign-up body; each setter stores its value with no check here, so a code of other
 * than six digits is sent unchanged.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 注册: username is the mobile number, code the optional 6-digit verification code.
 */
public class RegKuaiTingRequest extends SimpleRequest {
	/**
	 * Holds the mobile number as a String, so leading zeros or a plus sign are kept as typed.
	 */
	@Expose
	private String username;
	@Expose
	private String nickname;
	@Expose
	private String password;
	@Expose
	private String code;
	@Expose
	private String gender;

	public RegKuaiTingRequest(Context context) {
		super(context);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
}
