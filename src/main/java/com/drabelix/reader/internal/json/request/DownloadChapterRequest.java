/*
 * Builds the request for one chapter's text, named by bookid and chapterid, with no user id sent.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 下载一章.
 */
public class DownloadChapterRequest extends SimpleRequest {
	@Expose
	private String bookid;
	@Expose
	private String chapterid;

	public DownloadChapterRequest(Context context) {
		super(context);
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setChapterid(String chapterid) {
		this.chapterid = chapterid;
	}
}
