/*
 * Holds the profile change result, with uid, username and the portrait link as read-only Strings.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 修改用户信息的结果; ret "1" on success, with the portrait's url in image.
 */
public class ModifyUserInfoResponse extends JsonResponse {
	@Expose
	private String uid;
	@Expose
	private String username;
	@Expose
	private String image;

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getImage() {
		return image;
	}
}
