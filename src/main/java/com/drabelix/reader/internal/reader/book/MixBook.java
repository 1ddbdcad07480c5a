/*
 * Base Book for the reader's own book kinds. It stores the kind string that getBookType reports
 * and carries it across Parcel writes and reads, after the base Book fields.
 */
package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

import sybelix.plus.reader.book.Book;

public class MixBook extends Book {

    public MixBook(String bookId) {
        super(bookId);
        // getBookType is overridable, so a subclass created through this constructor stores that
        // subclass's constant. This class itself reports null.
        bookType = getBookType();
    }

    public String getBookType() {
        return null;
    }

    /**
     * 4：加载中
     * 5：其它错误
     */
    public static final int STATE_OTHER_LOADING = 4;
    public static final int STATE_OTHER_FAILED = 5;
    private String bookType;

    /**
     * Read order must match writeToParcel: base Book fields first, then bookType. Subclasses
     * append their own fields after it.
     */
    public MixBook(Parcel src) {
        super(src);
        bookType = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bookType);
    }

    public static final Parcelable.Creator<MixBook> CREATOR = new Parcelable.Creator<MixBook>() {
        @Override
        public MixBook createFromParcel(Parcel source) {
            return new MixBook(source);
        }

        @Override
        public MixBook[] newArray(int size) {
            return new MixBook[size];
        }
    };

}
