/*
 * Builds a request for the chapters of bookid that follow chapterid, so the caller passes the last
 * chapter it already has.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 目录更新: the chapters of the book after chapterid.
 */
public class UpdateCatalogRequest extends SimpleRequest {
	@Expose
	private String bookid;
	@Expose
	private String chapterid;

	public UpdateCatalogRequest(Context context) {
		super(context);
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setChapterid(String chapterid) {
		this.chapterid = chapterid;
	}
}
