/*
 * Getter-only privilege offer; color lacks the leading "#", so prepend it before parsing: "FF0000"
 * becomes "#FF0000".
 */
package com.drabelix.reader.internal.entity;

/**
 * A privilege for sale; price in coins, color as hex RGB without "#".
 */
public class CostItem {
	private String id;
	private String name;
	private int price;
	private String color;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public String getColor() {
		return color;
	}
}
