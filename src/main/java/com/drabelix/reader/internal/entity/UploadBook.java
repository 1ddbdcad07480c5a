/*
 * Both constructors copy the same six fields, from a StoreBook or from a ShelfBook, so either
 * source yields the same upload form. There are no getters or setters after construction.
 */
package com.drabelix.reader.internal.entity;

import com.drabelix.reader.internal.json.entity.StoreBook;

/**
 * A book the user reads, as uploaded to the book collection.
 */
public class UploadBook {
	private String bookid;
	private String title;
	private String author;
	private String image;
	private String servertag;
	private String bookurl;

	/**
	 * Only these six fields are taken; anything else on the source book is dropped.
	 */
	public UploadBook(StoreBook book) {
		bookid = book.getBookid();
		title = book.getTitle();
		author = book.getAuthor();
		image = book.getImage();
		servertag = book.getServertag();
		bookurl = book.getBookurl();
	}

	public UploadBook(ShelfBook book) {
		bookid = book.getBookid();
		title = book.getTitle();
		author = book.getAuthor();
		image = book.getImage();
		servertag = book.getServertag();
		bookurl = book.getBookurl();
	}
}
