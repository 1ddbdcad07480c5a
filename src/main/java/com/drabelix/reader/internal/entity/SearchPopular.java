/*
 * Getter-only wrapper around one keyword string.
 */
package com.drabelix.reader.internal.entity;

/**
 * A popular search word.
 */
public class SearchPopular {
	private String keyword;

	public String getKeyword() {
		return keyword;
	}
}
