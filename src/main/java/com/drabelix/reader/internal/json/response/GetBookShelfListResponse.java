/*
 * Parses the bookshelf array into BookShelf entries, a type declared inside
 * SynchronizeBookshelfListRequest, so changing that nested class changes what this reply can read.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;

import java.util.List;

/**
 * 获得书架列表响应
 */
public class GetBookShelfListResponse extends JsonResponse {
	@Expose
	private List<SynchronizeBookshelfListRequest.BookShelf> bookshelf;

	public List<SynchronizeBookshelfListRequest.BookShelf> getBookshelf() {
		return bookshelf;
	}

	public void setBookshelf(List<SynchronizeBookshelfListRequest.BookShelf> bookshelf) {
		this.bookshelf = bookshelf;
	}
}
