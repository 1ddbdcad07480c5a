/*
 * Holds the category ranking list parsed by Gson as BookRank entries, on top of JsonResponse; the
 * getter returns the stored list itself, null when absent.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BookRank;

import java.util.List;

/** 分类排行榜. */
public class SrcListResponse extends JsonResponse {
	/** 分类列表信息. */
	@Expose
	private List<BookRank> srclistinfo;

	public List<BookRank> getSrclistinfo() {
		return srclistinfo;
	}

	public void setSrclistinfo(List<BookRank> srclistinfo) {
		this.srclistinfo = srclistinfo;
	}

}
