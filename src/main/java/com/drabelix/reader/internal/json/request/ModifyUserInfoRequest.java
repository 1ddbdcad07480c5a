/*
 * Builds the profile change body for uid; every field is an independent String, and a field whose
 * setter is never called stays null.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 修改用户信息; image is the new portrait in Base64.
 */
public class ModifyUserInfoRequest extends SimpleRequest {
	@Expose
	private String uid;
	@Expose
	private String utype;
	@Expose
	private String nickname;
	@Expose
	private String oldpassword;
	@Expose
	private String newpassword;
	@Expose
	private String personalizedsignature;
	/**
	 * Holds the Base64 text itself, so it grows with the picture: every 3 bytes of image become 4
	 * characters, so a 30,000-byte photo adds 40,000 characters to the body.
	 */
	@Expose
	private String image;

	public ModifyUserInfoRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUtype(String utype) {
		this.utype = utype;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setOldpassword(String oldpassword) {
		this.oldpassword = oldpassword;
	}

	public void setNewpassword(String newpassword) {
		this.newpassword = newpassword;
	}

	public void setPersonalizedsignature(String personalizedsignature) {
		this.personalizedsignature = personalizedsignature;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
