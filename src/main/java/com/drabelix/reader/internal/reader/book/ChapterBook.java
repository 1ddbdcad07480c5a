/*
 * Adds a chapter's book id, chapter id, title and url to MixBook, whose own id serves as the
 * chapter mix id. getBookType tags every instance with BOOK_TYPE_CHAPTER, so code holding a
 * MixBook can tell chapters apart. Parceling appends the four strings after whatever MixBook
 * writes, and the Parcel constructor reads them back in the same order after super(src).
 */
package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabelix.reader.internal.util.ReaderHelper;

/**
 * One chapter of an online book, paged from its text. Its id is the key its text is cached under
 * in the book's chapter table.
 */
public class ChapterBook extends MixBook {

    public static final String BOOK_TYPE_CHAPTER = "book_type_chapter";
    private String bookId;
    private String chapterId;
    private String chapterTitle;
    private String url;

    /** The cache key of a chapter, the same the chapter tasks store its text under. */
    public static String createKey(String chapterTitle, String chapterId) {
        // Title first, then id: ClearReadHistoryTask passes them in the same order, and a key only
        // matches if both sides compute it the same way.
        return ReaderHelper.computeChapterMd5(chapterTitle, chapterId);
    }

    public ChapterBook(String chapterMixId) {
        super(chapterMixId);
    }

    /**
     * Another name for the MixBook id given to the constructor.
     */
    public String getChapterMixId() {
        return getId();
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getBookType() {
        return BOOK_TYPE_CHAPTER;
    }

    /**
     * super(src) must run first, because MixBook's values come first in the parcel.
     */
    public ChapterBook(Parcel src) {
        super(src);
        bookId = src.readString();
        chapterId = src.readString();
        chapterTitle = src.readString();
        url = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bookId);
        dest.writeString(chapterId);
        dest.writeString(chapterTitle);
        dest.writeString(url);
    }

    /**
     * Rebuilds a ChapterBook, not a plain MixBook, so the four chapter fields survive the trip.
     */
    public static final Parcelable.Creator<ChapterBook> CREATOR = new Parcelable.Creator<ChapterBook>() {
        @Override
        public ChapterBook createFromParcel(Parcel source) {
            return new ChapterBook(source);
        }

        @Override
        public ChapterBook[] newArray(int size) {
            return new ChapterBook[size];
        }
    };
}
