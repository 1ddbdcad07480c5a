/*
 * Setters return this, so an entry can be built in one chain, e.g. new
 * MenuItem().setName(n).setValue(v); nothing checks for duplicates.
 */
package com.drabelix.reader.internal.entity;

/**
 * An entry of a drop-down menu: the shown name and the value it selects.
 */
public class MenuItem {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public MenuItem setName(String name) {
		this.name = name;
		return this;
	}

	public MenuItem setValue(String value) {
		this.value = value;
		return this;
	}
}
