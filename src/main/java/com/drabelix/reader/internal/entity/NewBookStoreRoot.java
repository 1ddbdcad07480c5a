/*
 * Wraps one list of store books, which stays null until setBookList is called.
 */
package com.drabelix.reader.internal.entity;

import java.util.List;

public class NewBookStoreRoot {
	private List<StoreBookInfo>  bookList;

	public List<StoreBookInfo> getBookList() {
		return bookList;
	}

	public void setBookList(List<StoreBookInfo> bookList) {
		this.bookList = bookList;
	}

}
