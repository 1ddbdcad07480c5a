/*
 * Describes a book opened from a local file and carries its own id and title through Parcel after
 * MixBook's data. Static helpers derive an id from a source string and a title from a file path.
 * The reported type is the BOOK_TYPE_NATIVE constant.
 */
package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanlemex.util.APUtil;

import java.io.File;

public class NativeBook extends MixBook {

    public static final String BOOK_TYPE_NATIVE = "book_type_native";
    private String bookId;
    private String bookTitle;

    /**
     * Null or empty input gives null. Otherwise the id is "native-" followed by APUtil.md5 of the
     * source.
     */
    public static String createKey(String src) {
        String bookId = null;
        if (!TextUtils.isEmpty(src)) {
            bookId = "native-" + APUtil.md5(src);
        }
        return bookId;
    }

    /**
     * Takes the text between the last separator and the last dot. "/sdcard/books/novel.txt" gives
     * "novel" and "novel" gives "novel". "/a.b/c" gives the empty string, because its last dot
     * comes before its last separator.
     */
    public static String createTitle(String filePath) {
        String title = "";
        if (!TextUtils.isEmpty(filePath)) {
            int index1 = filePath.lastIndexOf(File.separator);
            index1 = index1 < 0 ? 0 : index1 + 1;
            int index2 = filePath.lastIndexOf(".");
            index2 = index2 < 0 ? filePath.length() : index2;
            if (index1 < index2) {
                title = filePath.substring(index1, index2);
            }
        }
        return title;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    @Override
    public String getBookType() {
        return BOOK_TYPE_NATIVE;
    }

    /**
     * Only super receives bookId here. This class's own bookId field stays null until setBookId is
     * called.
     */
    public NativeBook(String bookId) {
        super(bookId);
    }

    /**
     * Reads super fields first, then bookId and bookTitle, in the order writeToParcel writes them.
     */
    public NativeBook(Parcel src) {
        super(src);
        bookId = src.readString();
        bookTitle = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bookId);
        dest.writeString(bookTitle);
    }

    public static final Parcelable.Creator<NativeBook> CREATOR = new Parcelable.Creator<NativeBook>() {
        @Override
        public NativeBook createFromParcel(Parcel source) {
            return new NativeBook(source);
        }

        @Override
        public NativeBook[] newArray(int size) {
            return new NativeBook[size];
        }
    };

}
