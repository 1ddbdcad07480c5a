/*
 * Read-only catalog holder filled by Gson; group keeps the chapters in the order the JSON lists
 * them, and total_wordsum stays text, so callers parse it when they need a number.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The catalog of a Baidu book: its chapters, key words and word count.
 */
public class BaiDuBookCatalogData {
	@Expose
	private List<BaiDuBookChapterInfo> group;
	@Expose
	private String keyWords;
	@Expose
	private String total_wordsum;

	public List<BaiDuBookChapterInfo> getGroup() {
		return group;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public String getTotal_wordsum() {
		return total_wordsum;
	}
}
