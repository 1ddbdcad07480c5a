/*
 * Holds a book search reply parsed by Gson as a list of ZWZXBook under bookcoll; it does not
 * extend JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.ZWZXBook;

import java.util.List;

/** 中文在线搜索图书. */
public class ZWZXSearchBookResponse {
	/** 图书列表. */
	@Expose
	private List<ZWZXBook> bookcoll;

	public List<ZWZXBook> getBookcoll() {
		return bookcoll;
	}

	public void setBookcoll(List<ZWZXBook> bookcoll) {
		this.bookcoll = bookcoll;
	}

}
