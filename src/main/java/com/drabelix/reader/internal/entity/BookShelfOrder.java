/*
 * Plain record of a shelf book's id, its server tag and whether it is on top, with accessors only.
 */
package com.drabelix.reader.internal.entity;

public class BookShelfOrder {
	
	private String bookId;
	private String servertag;
	/**
	 * Defaults to false.
	 */
	private boolean isOnTop;
	
	
	public String getBookId() {
		return bookId;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public String getServertag() {
		return servertag;
	}
	public void setServertag(String servertag) {
		this.servertag = servertag;
	}
	public boolean isOnTop() {
		return isOnTop;
	}
	public void setOnTop(boolean isOnTop) {
		this.isOnTop = isOnTop;
	}
	
}
