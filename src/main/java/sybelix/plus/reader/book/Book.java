/*
 * Describes a book to be paged and carries it across a Parcel. The source setters also set from
 * and mark the book ready, so whichever of setFilePath or setText runs last decides which source
 * is used. The Parcel field order is fixed: the Parcel constructor must read the fields in the
 * same order writeToParcel writes them, or values would land in the wrong fields.
 */
package sybelix.plus.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text the engine can page: a file (from 1) or text held in memory (from 2). state is 2 once
 * the text can be read; other values are the loader's own (such as loading or failed), and the
 * page shows them instead of text. startByteIndex and endByteIndex narrow the pages to a byte
 * range when neither is -1.
 */
public class Book implements Parcelable {
	public static final int FROM_FILE = 1;
	public static final int FROM_TEXT = 2;
	/**
	 * Equal in value to FROM_TEXT; the two constants are compared against different fields, state
	 * and from.
	 */
	public static final int STATE_READY = 2;

	public int state;
	public int from;
	/**
	 * Both bounds default to -1, so a new book covers its whole text.
	 */
	public int startByteIndex = -1;
	public int endByteIndex = -1;

	private String id;
	private String title;
	private String filePath;
	private String text;

	public Book(String id) {
		this.id = id;
	}

	public static final Creator<Book> CREATOR = new Creator<Book>() {
		@Override
		public Book createFromParcel(Parcel source) {
			return new Book(source);
		}

		@Override
		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	public Book(Parcel src) {
		id = src.readString();
		title = src.readString();
		filePath = src.readString();
		text = src.readString();
		state = src.readInt();
		from = src.readInt();
		startByteIndex = src.readInt();
		endByteIndex = src.readInt();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		// A file path marks the book ready without checking whether the file exists or has any
		// content.
		from = FROM_FILE;
		state = STATE_READY;
	}

	public String getText() {
		return text;
	}

	/** Null text leaves the state as it is, so a caller can mark the book loading or failed. */
	public void setText(String text) {
		this.text = text;
		from = FROM_TEXT;
		if (text != null) {
			state = STATE_READY;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(filePath);
		dest.writeString(text);
		dest.writeInt(state);
		dest.writeInt(from);
		dest.writeInt(startByteIndex);
		dest.writeInt(endByteIndex);
	}
}
