/*
 * Holds the bookshelf as StoreBook entries under the key bookshelflistinfo; a reply without that
 * key leaves the list null, not empty.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/**
 * 书架列表响应
 */
public class BookShelfListResponse extends JsonResponse {
	@Expose
	private List<StoreBook> bookshelflistinfo;

	public List<StoreBook> getBookshelflistinfo() {
		return bookshelflistinfo;
	}

	public void setBookshelflistinfo(List<StoreBook> bookshelflistinfo) {
		this.bookshelflistinfo = bookshelflistinfo;
	}
}
