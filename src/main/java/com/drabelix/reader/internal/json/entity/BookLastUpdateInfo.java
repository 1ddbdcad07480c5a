/*
 * Read-only record of a book's newest chapter; updatetime stays a string, so it must be parsed and
 * multiplied by 1000 before being compared with millisecond clocks.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * The latest chapter of a book; updatetime in seconds.
 */
public class BookLastUpdateInfo {
	@Expose
	private String chapterid;
	@Expose
	private String chaptertitle;
	@Expose
	private String updatetime;

	public String getChapterid() {
		return chapterid;
	}

	public String getChaptertitle() {
		return chaptertitle;
	}

	public String getUpdatetime() {
		return updatetime;
	}
}
