/*
 * Holds a ZhuiShu catalog reply; depending on the endpoint the chapters and their update time sit
 * at the top level or inside mixToc, so a reader must check both places, and each Chapter is a
 * title with a link.
 */
package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 追书目录: the chapters come in chapters or in mixToc, as the endpoint gives them.
 * chaptersUpdated and chapterList are filled by the app from them.
 */
public class ZhuiShuBookDirResponse {
	@Expose
	private List<Chapter> chapters;
	@Expose
	private MixToc mixToc;
	/**
	 * Appears both here and in MixToc; only this top-level copy has a setter.
	 */
	@Expose
	private String chaptersUpdated;
	/**
	 * No conversion from Chapter to BookCatalogItem happens in this class.
	 */
	@Expose
	private List<BookCatalogItem> chapterList;

	public List<Chapter> getChapters() {
		return chapters;
	}

	public MixToc getMixToc() {
		return mixToc;
	}

	public String getChaptersUpdated() {
		return chaptersUpdated;
	}

	public void setChaptersUpdated(String chaptersUpdated) {
		this.chaptersUpdated = chaptersUpdated;
	}

	public List<BookCatalogItem> getChapterList() {
		return chapterList;
	}

	public void setChapterList(List<BookCatalogItem> chapterList) {
		this.chapterList = chapterList;
	}

	public static class MixToc {
		@Expose
		private List<Chapter> chapters;
		@Expose
		private String chaptersUpdated;

		public List<Chapter> getChapters() {
			return chapters;
		}

		public String getChaptersUpdated() {
			return chaptersUpdated;
		}
	}

	public static class Chapter {
		@Expose
		private String title;
		@Expose
		private String link;

		public String getTitle() {
			return title;
		}

		public String getLink() {
			return link;
		}
	}
}
