/*
 * Immutable: id and title are fixed by the constructor and have no setters; id is the value sent
 * and title the text shown.
 */
package com.drabelix.reader.internal.entity;

/**
 * An app store the praise is given in.
 */
public class ShopInfo {
	private String id;
	private String title;

	public ShopInfo(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** The label of its row in the store choice sheet. */
	@Override
	public String toString() {
		return title;
	}
}
