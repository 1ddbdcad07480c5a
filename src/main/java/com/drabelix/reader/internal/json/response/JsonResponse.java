/*
 * Serves as the base of the app's JSON replies: Gson fills these inherited fields along with each
 * subclass's own.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * Json响应基类. ret is the result code ("0" success for most actions, "1" for sign-up, sign-in and
 * profile changes); msg the server's message; token, when sent, the session token to keep.
 */
public class JsonResponse {
	@Expose
	private String ret;
	@Expose
	private String msg;
	@Expose
	private String token;

	public String getRet() {
		return ret;
	}

	/**
	 * The only setter here, so msg and token are never changed after parsing.
	 */
	public void setRet(String ret) {
		this.ret = ret;
	}

	public String getMsg() {
		return msg;
	}

	public String getToken() {
		return token;
	}
}
