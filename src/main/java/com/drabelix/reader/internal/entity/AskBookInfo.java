/*
 * Getter-only record of one requested book, with its cover, its intro and the coins attached;
 * words is text, not a number.
 */
package com.drabelix.reader.internal.entity;

/**
 * 求书 entry. status 2 means the book is in the store, 3 that it is only found by search.
 */
public class AskBookInfo {
	private String bookId;
	private String bookName;
	private String author;
	private String coverUrl;
	private String intro;
	private String words;
	private int coin;
	/**
	 * Plain int, so callers compare it with 2 and 3 themselves; any other value is kept as it
	 * arrives.
	 */
	private int status;

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getIntro() {
		return intro;
	}

	public String getWords() {
		return words;
	}

	public int getCoin() {
		return coin;
	}

	public int getStatus() {
		return status;
	}
}
