/*
 * Holds a full catalog reply, the chapter list plus the time of its latest chapter, and inherits
 * ret, msg and token from JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 书籍目录; lastupdate is the time of the latest chapter, in seconds.
 */
public class BookCatalogListResponse extends JsonResponse {
	@Expose
	private List<BookCatalogItem> bookcataloglistinfo;
	@Expose
	private String lastupdate;

	public List<BookCatalogItem> getBookcataloglistinfo() {
		return bookcataloglistinfo;
	}

	public String getLastupdate() {
		return lastupdate;
	}

	/**
	 * Lets the app replace the parsed value in place; nothing here converts it.
	 */
	public void setLastupdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}
}
