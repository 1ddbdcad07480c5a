/*
 * Holds uid, token, time and login type and hands them to page script as one JSON string through
 * the @JavascriptInterface getParams method.
 */
package com.drabelix.reader.internal.entity;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

public class JSInterface {

	String uid;
	String v_token;
	String time;
	String login_type;

	@JavascriptInterface
	public String getParams() {
		// Gson names JSON keys after the fields, so renaming a field changes what the page
		// receives; null fields are omitted by default.
		Gson gson=new Gson();
		String postData = gson.toJson(this);
		return postData;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getV_token() {
		return v_token;
	}

	public void setV_token(String v_token) {
		this.v_token = v_token;
	}

	public String getTime() {
		return time;
	}
	
	public void setTime(String time) {
		this.time = time;
	}

	public String getLogin_type() {
		return login_type;
	}

	public void setLogin_type(String login_type) {
		this.login_type = login_type;
	}
	
	
	
	
	
}
