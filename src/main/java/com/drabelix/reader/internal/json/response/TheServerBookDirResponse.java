/*
 * Holds the chapter server's catalog reply, with each new chapter as a Chapters pair of id and
 * name; it extends nothing, so it has no ret or msg.
 */
package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 章节服务器目录: the new chapters after the one asked for; lastUpdateTime arrives in milliseconds.
 * chapterList is filled by the app with the whole catalog.
 */
public class TheServerBookDirResponse {
	@Expose
	private List<Chapters> chapters;
	/**
	 * A String in milliseconds, unlike the seconds of BookCatalogListResponse's lastupdate: 1,000
	 * here equals 1 there, so comparing the two without dividing by 1000 makes this time look 1000
	 * times larger.
	 */
	@Expose
	private String lastUpdateTime;
	@Expose
	private List<BookCatalogItem> chapterList;

	public List<Chapters> getChapters() {
		return chapters;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public List<BookCatalogItem> getChapterList() {
		return chapterList;
	}

	public void setChapterList(List<BookCatalogItem> chapterList) {
		this.chapterList = chapterList;
	}

	public static class Chapters {
		@Expose
		private String id;
		@Expose
		private String name;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
