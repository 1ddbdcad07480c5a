/*
 * Setters exist for everything except values, so a screen can build a FilterItem or change its
 * selection without touching the list of choices; subid pairs with the subs of the chosen
 * FilterParam when that choice has second-level options.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A filter: key names it, values are its choices; id and subid hold the chosen one.
 */
public class FilterItem {
	@Expose
	private String key;
	@Expose
	private String name;
	@Expose
	private String id;
	@Expose
	private String subid;
	@Expose
	private List<FilterParam> values;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubid() {
		return subid;
	}

	public void setSubid(String subid) {
		this.subid = subid;
	}

	public List<FilterParam> getValues() {
		return values;
	}
}
