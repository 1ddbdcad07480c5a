/*
 * Holds a book list reply parsed by Gson as ZhuiShuBook entries under books; it does not extend
 * JsonResponse, so only that list is carried.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.ZhuiShuBook;

import java.util.List;

/** 追书社区查询书籍列表. */
public class ZhuiShuBookListResponse {
	/** 图书列表. */
	@Expose
	private List<ZhuiShuBook> books;

	public List<ZhuiShuBook> getBooks() {
		return books;
	}

	public void setBooks(List<ZhuiShuBook> books) {
		this.books = books;
	}

}
