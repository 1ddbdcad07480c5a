/*
 * Parses the categorylistinfo array into BookCategory entries beside the inherited ret and token
 * fields; a missing array leaves the list null.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BookCategory;

import java.util.List;

/**
 * 分类列表响应
 */
public class CategoryListResponse extends JsonResponse {
	
	@Expose
	private List<BookCategory> categorylistinfo;

	public List<BookCategory> getCategorylistinfo() {
		return categorylistinfo;
	}

	public void setCategorylistinfo(List<BookCategory> categorylistinfo) {
		this.categorylistinfo = categorylistinfo;
	}
}
