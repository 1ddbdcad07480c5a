/*
 * Chapter record used in two ways: Gson fills it from either server format and leaves the other
 * format's fields null, and a Parcel carries it between components. writeToParcel and the Parcel
 * constructor form a pair, and CREATOR is what Android uses to rebuild an instance. Only
 * chapterid, chaptertitle and url have setters.
 */
package com.drabelix.reader.internal.json.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A chapter as the servers send it: chapterid and chaptertitle from the app's server, cmd and
 * name from a Sogou directory. Parcelled inside StoreBook.
 */
public class ChapterInfo implements Parcelable {
	@Expose
	private String chapterid;
	@Expose
	private String chaptertitle;
	@Expose
	private String cmd;
	@Expose
	private String name;
	@Expose
	private String lastupdate;
	@Expose
	private String text;
	@Expose
	private String url;

	/**
	 * Needed for parsing and for building chapters in code; rebuilding from a Parcel goes through
	 * the other constructor.
	 */
	public ChapterInfo() {
	}

	/**
	 * The read order must match writeToParcel.
	 */
	public ChapterInfo(Parcel source) {
		// Seven strings are read in a fixed order; a null field is written and read back as null,
		// because writeString and readString carry null.
		chapterid = source.readString();
		chaptertitle = source.readString();
		cmd = source.readString();
		name = source.readString();
		lastupdate = source.readString();
		text = source.readString();
		url = source.readString();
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

	public String getCmd() {
		return cmd;
	}

	public String getName() {
		return name;
	}

	public String getLastupdate() {
		return lastupdate;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so this returns 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// flags is ignored; adding a field means adding it both here and in the Parcel
		// constructor, at the same position.
		dest.writeString(chapterid);
		dest.writeString(chaptertitle);
		dest.writeString(cmd);
		dest.writeString(name);
		dest.writeString(lastupdate);
		dest.writeString(text);
		dest.writeString(url);
	}

	/**
	 * newArray lets the platform allocate a typed array when a ChapterInfo[] is unparcelled.
	 */
	public static final Parcelable.Creator<ChapterInfo> CREATOR = new Parcelable.Creator<ChapterInfo>() {
		@Override
		public ChapterInfo createFromParcel(Parcel source) {
			return new ChapterInfo(source);
		}

		@Override
		public ChapterInfo[] newArray(int size) {
			return new ChapterInfo[size];
		}
	};
}
