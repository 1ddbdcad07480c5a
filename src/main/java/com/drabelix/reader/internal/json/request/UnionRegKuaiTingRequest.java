/*
 * Sends a UnionLogin as a nested JSON object under the action unionregkuaiting, one of the actions
 * whose reply token JsonRequest stores when ret is "1".
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.UnionLogin;

/**
 * 第三方用户登录请求
 */
public class UnionRegKuaiTingRequest extends SimpleRequest {
	
	@Expose
	private UnionLogin unionlogin;
	
	public UnionRegKuaiTingRequest(Context context) {
		super(context);
	}

	public UnionLogin getUnionlogin() {
		return unionlogin;
	}

	public void setUnionlogin(UnionLogin unionlogin) {
		this.unionlogin = unionlogin;
	}
}
