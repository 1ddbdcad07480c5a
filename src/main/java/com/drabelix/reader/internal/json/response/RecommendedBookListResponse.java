/*
 * Holds one page of recommended books parsed by Gson: a next-page marker and a list of StoreBook
 * entries, on top of JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/** 精品推荐书籍. */
public class RecommendedBookListResponse extends JsonResponse {
	/** 下页标记. */
	@Expose
	private String nextpage;
	/** 推荐书籍列表. */
	@Expose
	private List<StoreBook> recommendedbooklistinfo;

	public String getNextpage() {
		return nextpage;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}

	public List<StoreBook> getRecommendedbooklistinfo() {
		// Returns the stored list itself, not a copy; null when the JSON had no
		// recommendedbooklistinfo key.
		return recommendedbooklistinfo;
	}

	public void setRecommendedbooklistinfo(List<StoreBook> recommendedbooklistinfo) {
		this.recommendedbooklistinfo = recommendedbooklistinfo;
	}

}
