/*
 * Carries only morecount as a string, the same key BookDetailResponse also reads.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 更多响应信息
 */
public class BookMoreResponse  extends JsonResponse {
	@Expose
	private String morecount;

	public String getMorecount() {
		return morecount;
	}

	public void setMorecount(String morecount) {
		this.morecount = morecount;
	}
}
