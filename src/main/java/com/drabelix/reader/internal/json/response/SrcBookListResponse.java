/*
 * Holds one page of books for a category, parsed by Gson: a next-page marker and StoreBook
 * entries, on top of JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/** 类别正在热播. */
public class SrcBookListResponse extends JsonResponse {
	/** 下页标记. */
	@Expose
	private String nextpage;
	/** 某类别书籍列表. */
	@Expose
	private List<StoreBook> srcbooklistinfo;

	public String getNextpage() {
		return nextpage;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}

	public List<StoreBook> getSrcbooklistinfo() {
		// Returns the stored list as is; null when srcbooklistinfo is missing from the JSON.
		return srcbooklistinfo;
	}

	public void setSrcbooklistinfo(List<StoreBook> srcbooklistinfo) {
		this.srcbooklistinfo = srcbooklistinfo;
	}

}
