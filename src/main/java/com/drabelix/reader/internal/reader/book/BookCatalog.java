/*
 * Gson model of a stored catalog, filled only through its @Expose fields when Gson excludes
 * unexposed ones.
 */
package com.drabelix.reader.internal.reader.book;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The chapters of a book, kept as JSON in the shelf database.
 */
public class BookCatalog {
	@Expose
	private String bookId;
	@Expose
	private List<BookCatalogItem> chapterList;

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * Null when the JSON holds no chapterList.
	 */
	public List<BookCatalogItem> getChapterList() {
		return chapterList;
	}

	public void setChapterList(List<BookCatalogItem> chapterList) {
		this.chapterList = chapterList;
	}
}
