/*
 * Holds the chapters added after a given one, shaped like BookCatalogListResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 目录更新: the chapters after the one asked for.
 */
public class UpdateCatalogResponse extends JsonResponse {
	@Expose
	private List<BookCatalogItem> bookcataloglistinfo;
	/**
	 * Read-only here, unlike BookCatalogListResponse's field of the same name.
	 */
	@Expose
	private String lastupdate;

	public List<BookCatalogItem> getBookcataloglistinfo() {
		return bookcataloglistinfo;
	}

	public String getLastupdate() {
		return lastupdate;
	}
}
