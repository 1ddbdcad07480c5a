/*
 * Record for a thread or a reply, filled from JSON, with the author as a nested object; fields
 * that are not sent for a given item stay null. Gson matches JSON keys to field names, so names
 * such as disscussid and discusscomentsid must stay exactly as written, or parsing stops filling
 * them. Only clickcount, replycount, like and likeCount can change after parsing; the rest are
 * read-only.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A forum thread or one of its replies (discusscomentsid, floor). Counts arrive as text; like and iscollect are "1" or "0".
 */
public class DiscussionInfo {
	@Expose
	private String disscussid;
	@Expose
	private String discusscomentsid;
	@Expose
	private Author author;
	@Expose
	private String type;
	@Expose
	private String title;
	@Expose
	private String text;
	@Expose
	private String content;
	@Expose
	private String floor;
	@Expose
	private String createdtime;
	@Expose
	private String updatedtime;
	@Expose
	private String clickcount;
	@Expose
	private String replycount;
	@Expose
	private String commentCount;
	@Expose
	private String iscollect;
	@Expose
	private String like;
	@Expose
	private String likeCount;

	public String getDisscussid() {
		return disscussid;
	}

	public String getDiscusscomentsid() {
		return discusscomentsid;
	}

	public Author getAuthor() {
		return author;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getContent() {
		return content;
	}

	public String getFloor() {
		return floor;
	}

	public String getCreatedtime() {
		return createdtime;
	}

	public String getUpdatedtime() {
		return updatedtime;
	}

	public String getClickcount() {
		return clickcount;
	}

	/**
	 * Counts stay text, so changing one means parsing, adjusting and writing back; for example,
	 * "12" becomes "13" after one click.
	 */
	public void setClickcount(String clickcount) {
		this.clickcount = clickcount;
	}

	public String getReplycount() {
		return replycount;
	}

	public void setReplycount(String replycount) {
		this.replycount = replycount;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public String getIscollect() {
		return iscollect;
	}

	public String getLike() {
		return like;
	}

	/**
	 * like and likeCount are independent; setting like to "1" leaves likeCount unchanged.
	 */
	public void setLike(String like) {
		this.like = like;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	/**
	 * The class is static, so Gson can create it without an enclosing DiscussionInfo; level is
	 * kept as text.
	 */
	public static class Author {
		@Expose
		private String uid;
		@Expose
		private String nickname;
		@Expose
		private String image;
		@Expose
		private String level;

		public String getUid() {
			return uid;
		}

		public String getNickname() {
			return nickname;
		}

		public String getImage() {
			return image;
		}

		public String getLevel() {
			return level;
		}
	}
}
