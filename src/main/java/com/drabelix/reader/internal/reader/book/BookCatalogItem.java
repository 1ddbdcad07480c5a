/*
 * Carries one catalog entry in two ways. Gson fills the @Expose fields from stored JSON, and the
 * Parcelable members let the entry travel as five values: three strings, then two ints. The
 * accessors use camel-case names over lower-case fields, so the JSON keys follow the field names,
 * not the accessor names.
 */
package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A chapter of a catalog: its id, title and source url (chapterid and chaptertitle on the wire,
 * as in the server's other chapter lists); position and length place a chapter of a
 * local book in the file.
 */
public class BookCatalogItem implements Parcelable {
	@Expose
	private String chapterid;
	@Expose
	private String chaptertitle;
	@Expose
	private String url;
	@Expose
	private int position;
	@Expose
	private int length;

	/**
	 * Lets callers build an item through the setters; fields left unset stay null, or 0 for the
	 * ints.
	 */
	public BookCatalogItem() {
	}

	/**
	 * The read order must match writeToParcel.
	 */
	public BookCatalogItem(Parcel source) {
		chapterid = source.readString();
		chaptertitle = source.readString();
		url = source.readString();
		position = source.readInt();
		length = source.readInt();
	}

	public String getChapterId() {
		return chapterid;
	}

	public void setChapterId(String chapterId) {
		this.chapterid = chapterId;
	}

	public String getChapterTitle() {
		return chaptertitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chaptertitle = chapterTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public int describeContents() {
		// The entry writes no file descriptors, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(chapterid);
		dest.writeString(chaptertitle);
		dest.writeString(url);
		dest.writeInt(position);
		dest.writeInt(length);
	}

	/**
	 * Parcel looks up this CREATOR to rebuild items; it only delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<BookCatalogItem> CREATOR = new Parcelable.Creator<BookCatalogItem>() {
		@Override
		public BookCatalogItem createFromParcel(Parcel source) {
			return new BookCatalogItem(source);
		}

		@Override
		public BookCatalogItem[] newArray(int size) {
			return new BookCatalogItem[size];
		}
	};
}
