/*
 * Holds the sign-up result: the new uid next to the ret, msg and token of JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 注册结果; ret "1" on success, with the new user's id.
 */
public class RegKuaiTingResponse extends JsonResponse {
	@Expose
	private String uid;

	public String getUid() {
		return uid;
	}
}
