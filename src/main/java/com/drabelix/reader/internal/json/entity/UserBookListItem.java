/*
 * Describes one book of a user's book list, used both as the items of AddBookListRequest and
 * DelBookListRequest and as the entries Gson reads back from the list reply.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A book of the user's book list. Requests name the book by id; the list reply names it by bookid.
 */
public class UserBookListItem {
	/**
	 * Has a setter but no getter, so it only carries the book out in requests.
	 */
	@Expose
	private String id;
	/**
	 * Has a getter but no setter, so a book built locally for a request leaves it null.
	 */
	@Expose
	private String bookid;
	@Expose
	private String title;
	@Expose
	private String author;
	@Expose
	private String image;
	@Expose
	private String bookurl;
	@Expose
	private String type;

	public void setId(String id) {
		this.id = id;
	}

	public String getBookid() {
		return bookid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getBookurl() {
		return bookurl;
	}

	public void setBookurl(String bookurl) {
		this.bookurl = bookurl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
