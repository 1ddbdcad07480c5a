/*
 * Holds a chapter server search reply; data is a list of TheServerBook and is null when the reply
 * has no data key.
 */
package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.json.entity.TheServerBook;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 章节服务器搜索结果.
 */
public class TheServerBookListResponse {
	@Expose
	private List<TheServerBook> data;

	public List<TheServerBook> getData() {
		return data;
	}
}
