/*
 * Builds the shelf upload for uid as a list of BookShelf entries, and the same entry type is read
 * back when the server lists the shelf. Requests name a book with setId while listings fill
 * bookid, so code that reads a shelf must use getBookid and code that sends one must call setId.
 * Every other field has both a getter and a setter.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 同步书架: uploads the user's shelf.
 */
public class SynchronizeBookshelfListRequest extends SimpleRequest {
	@Expose
	private String uid;
	/**
	 * Kept by reference, so the entries sent are the caller's own objects.
	 */
	@Expose
	private List<BookShelf> bookshelf;

	public SynchronizeBookshelfListRequest(Context context) {
		super(context);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setBookshelf(List<BookShelf> bookshelf) {
		this.bookshelf = bookshelf;
	}

	/**
	 * A shelf book as synced: type is the code of its source, chapterid and chaptertitle the reading position, hide 1 when hidden.
	 * The app names the book by id when it sends it; the server names it by bookid when it lists the shelf.
	 */
	public static class BookShelf {
		/**
		 * Write-only: there is no getter, so it cannot be read back from a listing.
		 */
		@Expose
		private String id;
		/**
		 * Read-only: a shelf entry built locally for upload leaves it null.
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
		private String type;
		@Expose
		private String chapterid;
		@Expose
		private String chaptertitle;
		@Expose
		private String manualclassify;
		@Expose
		private String bookurl;
		/**
		 * An int, so an entry never given setHide sends 0 rather than 1.
		 */
		@Expose
		private int hide;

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

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getChapterid() {
			return chapterid;
		}

		public void setChapterid(String chapterid) {
			this.chapterid = chapterid;
		}

		public String getChaptertitle() {
			return chaptertitle;
		}

		public void setChaptertitle(String chaptertitle) {
			this.chaptertitle = chaptertitle;
		}

		public String getManualclassify() {
			return manualclassify;
		}

		public void setManualclassify(String manualclassify) {
			this.manualclassify = manualclassify;
		}

		public String getBookurl() {
			return bookurl;
		}

		public void setBookurl(String bookurl) {
			this.bookurl = bookurl;
		}

		public int getHide() {
			return hide;
		}

		public void setHide(int hide) {
			this.hide = hide;
		}
	}
}
