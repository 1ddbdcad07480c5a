/*
 * Mutable link between one book, named by bookId together with servertag, and one cateId. Nothing
 * here checks that cateId names an existing BookCategory; negative built-in ids are accepted like
 * any other.
 */
package com.drabelix.reader.internal.entity;

/**
 * The shelf category a book (id and server tag) is filed under.
 */
public class BookCategoryRelation {
	private String bookId;
	private int cateId;
	private String servertag;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getCateId() {
		return cateId;
	}

	public void setCateId(int cateId) {
		this.cateId = cateId;
	}

	public String getServertag() {
		return servertag;
	}

	public void setServertag(String servertag) {
		this.servertag = servertag;
	}
}
