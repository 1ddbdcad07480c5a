/*
 * Read-only chapter entry filled from JSON; cid, text and href are all strings, and their sequence
 * comes from the order of group in BaiDuBookCatalogData.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A chapter of a Baidu catalog: id, title and source link.
 */
public class BaiDuBookChapterInfo {
	@Expose
	private String cid;
	@Expose
	private String text;
	@Expose
	private String href;

	public String getCid() {
		return cid;
	}

	public String getText() {
		return text;
	}

	public String getHref() {
		return href;
	}
}
