/*
 * Holds one page of book search results parsed by Gson, with a next-page marker and StoreBook
 * entries, on top of JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/** 搜索书籍. */
public class SearchBookListResponse extends JsonResponse {
	/** 下页标记. */
	@Expose
	private String nextpage;
	/** 书籍列表. */
	@Expose
	private List<StoreBook> searchbooklistinfo;

	public String getNextpage() {
		// The marker is kept as an opaque string and returned as received, null if absent.
		return nextpage;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}

	public List<StoreBook> getSearchbooklistinfo() {
		return searchbooklistinfo;
	}

	public void setSearchbooklistinfo(List<StoreBook> searchbooklistinfo) {
		this.searchbooklistinfo = searchbooklistinfo;
	}

}
