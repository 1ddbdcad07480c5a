/*
 * Holds one page of books in a category as StoreBook entries, with the next page value as a
 * string; both stay null when the reply omits them.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/**
 * 分类书籍列表响应
 */
public class CategoryBookListResponse extends JsonResponse {
	
	@Expose
	private String nextpage;
	/**
	 * Uses the same StoreBook type as the bookshelf and related-book lists.
	 */
	@Expose
	private List<StoreBook> categorybooklistinfo;
	
	public String getNextpage() {
		return nextpage;
	}
	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}
	public List<StoreBook> getCategorybooklistinfo() {
		return categorybooklistinfo;
	}
	public void setCategorybooklistinfo(List<StoreBook> categorybooklistinfo) {
		this.categorybooklistinfo = categorybooklistinfo;
	}
	
	
}
