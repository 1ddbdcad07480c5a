/*
 * Holds a user's profile as parsed by Gson from a JSON reply, on top of JsonResponse. Most getters
 * hand back the raw string, but the three count getters turn a null or empty value into "0", so
 * display code can show them without a null check.
 */
package com.drabelix.reader.internal.json.response;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

/** 用户信息. */
public class KtUserInfoResponse extends JsonResponse {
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
	/** 性别. */
	@Expose
	private int sex;
	/** 地址. */
	@Expose
	private String address;
	/** 坐标. */
	@Expose
	private String coordinate;
	/** 生日. */
	@Expose
	private String birthday;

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
		// TextUtils.isEmpty is true for null and for a zero-length string, so null or "" gives "0"
		// and "12" gives "12"; a blank " " is not empty and comes back unchanged.
		return TextUtils.isEmpty(attentioncount) ? "0" : attentioncount;
	}

	public void setAttentioncount(String attentioncount) {
		// Stores the value as given, even null; the "0" default is applied only when reading.
		this.attentioncount = attentioncount;
	}

	public String getFanscount() {
		// Same rule as the attention count: a missing fanscount key leaves the field null and this
		// returns "0".
		return TextUtils.isEmpty(fanscount) ? "0" : fanscount;
	}

	public void setFanscount(String fanscount) {
		this.fanscount = fanscount;
	}

	public String getBookscount() {
		// Same null-or-empty to "0" rule; the count stays a string and is never parsed or checked
		// to be a number.
		return TextUtils.isEmpty(bookscount) ? "0" : bookscount;
	}

	public void setBookscount(String bookscount) {
		this.bookscount = bookscount;
	}

	public String getIsattention() {
		// No default here, unlike the counts: returns null when the key was absent.
		return isattention;
	}

	public void setIsattention(String isattention) {
		this.isattention = isattention;
	}

	/**
	 * Being a primitive int, sex reads 0 when the JSON omits it, so 0 cannot be told apart from a
	 * missing value.
	 */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

}
