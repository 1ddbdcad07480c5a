/*
 * Holds the user data returned by a login call, parsed by Gson on top of JsonResponse, with the
 * same profile and count fields as KtUserInfoResponse plus an admin flag but without its sex,
 * address, coordinate and birthday fields. Every getter here returns the stored string untouched,
 * null included.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/** 快听用户登录. */
public class LoginKuaiTingResponse extends JsonResponse {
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
	/** 关注数. */
	@Expose
	private String attentioncount;
	/** 粉丝数. */
	@Expose
	private String fanscount;
	/** 书架上的书. */
	@Expose
	private String bookscount;
	/** 是否关注. */
	@Expose
	private String isattention;
	/** 是否管理员. */
	@Expose
	private String isadmin;

	public String getUid() {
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

	public String getAttentioncount() {
		// Unlike KtUserInfoResponse, no "0" default: an absent or empty attentioncount comes back
		// as null or "" and callers must handle both.
		return attentioncount;
	}

	public void setAttentioncount(String attentioncount) {
		this.attentioncount = attentioncount;
	}

	public String getFanscount() {
		// Returned raw; a caller that parses it as a number must expect null, "" or non-numeric
		// text.
		return fanscount;
	}

	public void setFanscount(String fanscount) {
		this.fanscount = fanscount;
	}

	public String getBookscount() {
		// Also raw, so the same count read here and through KtUserInfoResponse can differ when the
		// key is missing: null here, "0" there.
		return bookscount;
	}

	public void setBookscount(String bookscount) {
		this.bookscount = bookscount;
	}

	public String getIsattention() {
		return isattention;
	}

	public void setIsattention(String isattention) {
		this.isattention = isattention;
	}

	public String getIsadmin() {
		// The admin flag is a string, not a boolean, and its values are not checked here.
		return isadmin;
	}

	public void setIsadmin(String isadmin) {
		this.isadmin = isadmin;
	}

}
