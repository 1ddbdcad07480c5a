/*
 * Parcelable reading position for a book. It holds the book id and server tag, a chapter id and
 * title, byte and char offsets, a native flag stored as an int, a digest and a creation time.
 * Instances come from the no-arg constructor, from fromShelfBook, or from a Parcel via CREATOR.
 * writeToParcel must write fields in the same order the Parcel constructor reads them.
 */
package com.drabelix.reader.internal.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Bookmark implements Parcelable {
	/**
	 * Copies only the book id, server tag and native flag, storing the flag as 1 for true and 0
	 * for false. Every other field keeps what the no-arg constructor leaves, so id is -1.
	 */
	public static Bookmark fromShelfBook(ShelfBook shelfBook){
		Bookmark bookmark = new Bookmark();

		bookmark.setBookid(shelfBook.getBookid());
		bookmark.setServertag(shelfBook.getServertag());
		bookmark.setIsnative(shelfBook.getIsnative() ? 1 : 0);
		
		return bookmark;
	}
	
	public Bookmark() {
		// Starts at -1 rather than Java's default 0.
		id = -1;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String async_bId) {
		this.bookid = async_bId;
	}

	public String getServertag() {
		// A null or empty tag is replaced with "kuaiting" and written back to the field.
		// writeToParcel therefore sends the default only after this getter has run; before that it
		// sends the stored value.
		if(TextUtils.isEmpty(servertag)){
			servertag = "kuaiting";
		}
		return servertag;
	}

	public void setServertag(String async_tag) {
		this.servertag = async_tag;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getLastpositionChapterId() {
		return lastpositionChapterId;
	}

	public void setLastpositionChapterId(String lastpositionBookId) {
		this.lastpositionChapterId = lastpositionBookId;
	}

	public String getLastpositionChapterTitle() {
		return lastpositionChapterTitle;
	}

	public void setLastpositionChapterTitle(String lastpositionBookName) {
		this.lastpositionChapterTitle = lastpositionBookName;
	}

	public int getLastpositionByteIndex() {
		return lastpositionByteIndex;
	}

	public void setLastpositionByteIndex(int lastpositionByteIndex) {
		this.lastpositionByteIndex = lastpositionByteIndex;
	}

	public int getLastpositionCharIndex() {
		return lastpositionCharIndex;
	}

	public void setLastpositionCharIndex(int lastpositionCharIndex) {
		this.lastpositionCharIndex = lastpositionCharIndex;
	}

	public boolean getIsnative() {
		// Any non-zero value reads as true, not only 1.
		return isnative != 0;
	}

	public void setIsnative(int isnative) {
		this.isnative = isnative;
	}

	public long getCreateTimeMillis() {
		return createTimeMillis;
	}

	public void setCreateTimeMillis(long createTimeMillis) {
		this.createTimeMillis = createTimeMillis;
	}

	private int id;

	private String bookid;

	private String servertag;

	private String digest;

	private String lastpositionChapterId;
	
	private String lastpositionChapterTitle;

	private int lastpositionByteIndex;

	private int lastpositionCharIndex;

	private int isnative;
	
	private long createTimeMillis;
	

	public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {
        public Bookmark createFromParcel(Parcel in) {
            return new Bookmark(in);
        }

        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field in one without the
     * other shifts every later value.
     */
    public Bookmark(Parcel parcel){
    	id = parcel.readInt();
    	bookid = parcel.readString();
    	servertag = parcel.readString();
    	digest = parcel.readString();
    	lastpositionChapterId = parcel.readString();
    	lastpositionChapterTitle = parcel.readString();
    	lastpositionByteIndex = parcel.readInt();
    	lastpositionCharIndex = parcel.readInt();
    	isnative = parcel.readInt();
    	createTimeMillis = parcel.readLong();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(bookid);
		dest.writeString(servertag);
		dest.writeString(digest);
		dest.writeString(lastpositionChapterId);
		dest.writeString(lastpositionChapterTitle);
		dest.writeInt(lastpositionByteIndex);
		dest.writeInt(lastpositionCharIndex);
		dest.writeInt(isnative);
		dest.writeLong(createTimeMillis);
	}
}
