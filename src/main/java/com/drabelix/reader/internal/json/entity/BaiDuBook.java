/*
 * Read-only book record in which every field is marked @Expose, so a Gson instance that requires
 * the annotation still fills all of them. There are no setters, so values come only from parsing;
 * every field is text, rec_con included, so callers convert numbers themselves.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A book of the Baidu book channel; gid is its id, rec_con its reader count.
 */
public class BaiDuBook {
	@Expose
	private String gid;
	@Expose
	private String title;
	@Expose
	private String author;
	@Expose
	private String coverImage;
	@Expose
	private String summary;
	@Expose
	private String category;
	@Expose
	private String status;
	@Expose
	private String rec_con;

	public String getGid() {
		return gid;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public String getSummary() {
		return summary;
	}

	public String getCategory() {
		return category;
	}

	public String getStatus() {
		return status;
	}

	public String getRec_con() {
		return rec_con;
	}
}
