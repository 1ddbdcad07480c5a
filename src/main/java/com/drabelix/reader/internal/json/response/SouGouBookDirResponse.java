/*
 * Holds a Sogou catalog reply as Gson reads it; it is not a JsonResponse, so it has no ret or msg,
 * and chapter is a list despite its singular name.
 */
package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 搜狗目录: the book and its chapters (cmd, name).
 */
public class SouGouBookDirResponse {
	@Expose
	private SouGouBook book;
	@Expose
	private List<ChapterInfo> chapter;

	public SouGouBook getBook() {
		return book;
	}

	public List<ChapterInfo> getChapter() {
		return chapter;
	}
}
