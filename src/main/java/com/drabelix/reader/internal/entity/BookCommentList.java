/*
 * Comment record where only like and likeCount have setters, so only the like state changes after
 * construction.
 */
package com.drabelix.reader.internal.entity;

/**
 * A book comment. score is out of 10, updateTime in milliseconds, like "1" when the user liked it.
 */
public class BookCommentList {
	private String id;
	private String userId;
	private String userName;
	private String avatar;
	private String content;
	private int score;
	/**
	 * Milliseconds held as a String; parse to long before formatting a date.
	 */
	private String updateTime;
	private int replyCount;
	/**
	 * A String, not a boolean; compare it with "1".
	 */
	private String like;
	private int likeCount;

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}

	public int getScore() {
		return score;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public String getLike() {
		return like;
	}

	public void setLike(String like) {
		this.like = like;
	}

	public int getLikeCount() {
		return likeCount;
	}

	/**
	 * Not tied to like: code that changes one must update the other itself.
	 */
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
}
