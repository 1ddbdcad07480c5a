/*
 * Holds one search hit of the chapter server as Gson reads it; TheServerBookListResponse carries a
 * list of them.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A book of the chapter server's search.
 */
public class TheServerBook {
	/**
	 * Nothing but deserialization assigns these fields, so each stays null when the reply omits
	 * its key.
	 */
	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private String author;
	@Expose
	private String coverUrl;
	@Expose
	private String categoryName;
	@Expose
	private String intro;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getIntro() {
		return intro;
	}
}
