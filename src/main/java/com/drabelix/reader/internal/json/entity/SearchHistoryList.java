/*
 * A wrapper that makes the history serialise as an object with the key list; getList returns the
 * held list itself, null until it is set.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The words searched before, kept in the preferences.
 */
public class SearchHistoryList {
	@Expose
	private List<String> list;

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}
}
