/*
 * Getter-only; holds just the id, name, author and cover address, with nothing about chapters or
 * reading progress.
 */
package com.drabelix.reader.internal.entity;

/**
 * A book put on an empty shelf by default.
 */
public class DefaultBook {
	private String bookId;
	private String name;
	private String author;
	private String coverUrl;

	public String getBookId() {
		return bookId;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}
}
