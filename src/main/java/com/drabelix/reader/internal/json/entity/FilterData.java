/*
 * Wraps the filter list under the key data; getData returns null when the reply has none.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The filters of a category screen.
 */
public class FilterData {
	@Expose
	private List<FilterItem> data;

	public List<FilterItem> getData() {
		return data;
	}
}
