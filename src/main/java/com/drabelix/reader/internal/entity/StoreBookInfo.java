/*
 * Getter-only store book; id and bookId are separate fields, so use the one the target call
 * expects.
 */
package com.drabelix.reader.internal.entity;

/**
 * A book of the store lists; full when it is finished.
 */
public class StoreBookInfo {
	private String id;
	private String bookId;
	private String name;
	private String author;
	private String coverUrl;
	private String categoryName;
	private String intro;
	/**
	 * A long, so large view counts fit without int overflow.
	 */
	private long views;
	private boolean full;

	public String getId() {
		return id;
	}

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

	public String getCategoryName() {
		return categoryName;
	}

	public String getIntro() {
		return intro;
	}

	public long getViews() {
		return views;
	}

	public boolean isFull() {
		return full;
	}
}
