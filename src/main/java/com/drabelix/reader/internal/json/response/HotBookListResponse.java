/*
 * Holds one page of a hot-book list parsed by Gson: a next-page marker and the StoreBook entries,
 * added to what JsonResponse carries.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/** 热门书籍列表. */
public class HotBookListResponse extends JsonResponse {
	/** 下页标记. */
	@Expose
	private String nextpage;
	/** 热门书籍列表. */
	@Expose
	private List<StoreBook> hotbooklistinfo;

	public String getNextpage() {
		return nextpage;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}

	public List<StoreBook> getHotbooklistinfo() {
		// Returns the stored list itself, not a copy; null if the key was absent.
		return hotbooklistinfo;
	}

	public void setHotbooklistinfo(List<StoreBook> hotbooklistinfo) {
		this.hotbooklistinfo = hotbooklistinfo;
	}

}
