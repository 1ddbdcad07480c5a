/*
 * Holds the user data returned by a union registration call, parsed by Gson on top of
 * JsonResponse. It carries the same profile fields as LoginKuaiTingResponse but none of the
 * attention, fan or book counts or the attention flag, and each getter returns its string exactly
 * as received.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/** 联合注册. */
public class UnionRegKuaiTingResponse extends JsonResponse {
	/** 用户id. */
	@Expose
	private String uid;
	/** 用户名. */
	@Expose
	private String username;
	/** 昵称. */
	@Expose
	private String nickname;
	/** 等级. */
	@Expose
	private String experience;
	/** 积分. */
	@Expose
	private String contributions;
	/** 回帖数. */
	@Expose
	private String reviewcount;
	/** 用户头像. */
	@Expose
	private String image;
	/** 个性签名. */
	@Expose
	private String personalizedsignature;
	/** 是否管理员. */
	@Expose
	private String isadmin;

	public String getUid() {
		// The uid is a string, so an id of any length or format is kept without numeric parsing;
		// null if absent.
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public String getContributions() {
		return contributions;
	}

	public void setContributions(String contributions) {
		this.contributions = contributions;
	}

	public String getReviewcount() {
		return reviewcount;
	}

	public void setReviewcount(String reviewcount) {
		this.reviewcount = reviewcount;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPersonalizedsignature() {
		return personalizedsignature;
	}

	public void setPersonalizedsignature(String personalizedsignature) {
		this.personalizedsignature = personalizedsignature;
	}

	public String getIsadmin() {
		// Kept as a string as in LoginKuaiTingResponse; no boolean conversion is done here.
		return isadmin;
	}

	public void setIsadmin(String isadmin) {
		this.isadmin = isadmin;
	}

}
