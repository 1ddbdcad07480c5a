/*
 * Setter-only request body for a bookcase sync, holding the same account fields as
 * AudioBookFavRequest plus the action and a list of SynchronizeBookshelfListRequest.BookShelf
 * entries.
 */
package com.drabelix.reader.internal.entity;

import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;

import java.util.List;

/**
 * Body of a bookcase sync: action ("update", "del", ...) on the books in bookshelf.
 */
public class BookcaseSyncRoot {
	private String action;
	private String pid;
	private String mobiletype;
	private String token;
	private String uid;
	/**
	 * The list is stored by reference, not copied, so later changes to the caller's list show in
	 * this body.
	 */
	private List<SynchronizeBookshelfListRequest.BookShelf> bookshelf;

	public void setAction(String action) {
		this.action = action;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setMobiletype(String mobiletype) {
		this.mobiletype = mobiletype;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setBookshelf(List<SynchronizeBookshelfListRequest.BookShelf> bookshelf) {
		this.bookshelf = bookshelf;
	}
}
