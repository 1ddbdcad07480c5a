/*
 * Holds one ZhuiShu book record as Gson reads it; all fields are read-only and stay null when the
 * reply leaves their key out.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A ZhuiShu book source: _id identifies it, host and lastChapter its latest update.
 */
public class ZhuiShuBook {
	/**
	 * Keeps the reply's key _id as its name, which is why the getter is get_id rather than a
	 * bean-style name.
	 */
	@Expose
	private String _id;
	@Expose
	private String title;
	@Expose
	private String author;
	@Expose
	private String cover;
	@Expose
	private String cat;
	@Expose
	private String shortIntro;
	@Expose
	private String lastChapter;
	@Expose
	private String host;
	@Expose
	private String source;

	public String get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getCover() {
		return cover;
	}

	public String getCat() {
		return cat;
	}

	public String getShortIntro() {
		return shortIntro;
	}

	public String getLastChapter() {
		return lastChapter;
	}

	public String getHost() {
		return host;
	}

	public String getSource() {
		return source;
	}
}
