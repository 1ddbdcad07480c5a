/*
 * A recursive choice node in which subs holds further FilterParam objects and nothing here limits
 * the depth; isdef is text, so the default is found with "1".equals(isdef).
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A choice of a filter, "1" in isdef when it is the default; subs are its second-level choices.
 */
public class FilterParam {
	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private String isdef;
	@Expose
	private List<FilterParam> subs;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIsdef() {
		return isdef;
	}

	public List<FilterParam> getSubs() {
		return subs;
	}
}
