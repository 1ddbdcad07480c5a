/*
 * Represents a downloaded book whose chapter texts live in a ChapterTable. The table is opened at
 * construction from the shared download directory and a file name built from the book id and
 * server tag. Callers set the title and chapter list, then turn a chapter id or catalog item into
 * a ChapterBook whose text comes from that table. An empty lookup marks the chapter as still
 * loading. close releases the table. The id, server tag, title and chapter list survive Parcel
 * transfer, but the table does not.
 */
package com.drabelix.reader.internal.reader.book;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import sybelix.plus.reader.db.ChapterTable;

public class OfflineBook extends MixBook {

    public static final String BOOK_TYPE_OFFLINE = "book_type_offline";

    private String bookId;
    private String servertag;
    private String bookTitle;
    private String bookTag;
    /**
     * Starts empty in the context constructor. setChapterList replaces the reference rather than
     * copying the list.
     */
    private List<BookCatalogItem> chapterList;
    /**
     * Null after close and in instances restored from a Parcel, so chapters built then get no
     * stored text.
     */
    private ChapterTable chapterTable;

    public OfflineBook(Context context, String bookId, String servertag) {
        super(bookId);
        this.bookId = bookId;
        this.servertag = servertag;
        chapterList = new ArrayList<>();
        chapterTable = ChapterTable.from(context, BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(bookId, servertag));
    }

    public String getBookId() {
        return bookId;
    }

    public String getServertag() {
        return servertag;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getBookTag() {
        return bookTag;
    }

    public List<BookCatalogItem> getChapterList() {
        return chapterList;
    }

    public void setChapterList(List<BookCatalogItem> chapterList) {
        this.chapterList = chapterList;
    }

    @Override
    public String getBookType() {
        return BOOK_TYPE_OFFLINE;
    }

    public void close() {
        if (null != chapterTable) {
            chapterTable.close();
            chapterTable = null;
        }
    }

    /**
     * Scans the chapter list in order and uses the first entry whose chapter id equals chapterId.
     * A null or empty id, or one not in the list, gives null.
     */
    public ChapterBook createChapterBook(Context context, String chapterId) {
        if (TextUtils.isEmpty(chapterId)) return null;
        BookCatalogItem item = null;
        for (int i = 0; i < chapterList.size(); i++) {
            if (chapterId.equals(chapterList.get(i).getChapterId())) {
                item = chapterList.get(i);
                break;
            }
        }
        return null == item ? null : createChapterBook(context, item);
    }

    /**
     * A null item gives null. The new ChapterBook's key comes from ChapterBook.createKey over the
     * chapter title and id, and its title is this book's title at call time.
     */
    public ChapterBook createChapterBook(Context context, BookCatalogItem item) {
        ChapterBook chapterBook = null;
        if (null != item) {
            String chapterMixId = ChapterBook.createKey(item.getChapterTitle(), item.getChapterId());
            chapterBook = new ChapterBook(chapterMixId);
            chapterBook.setTitle(bookTitle);
            chapterBook.setChapterTitle(item.getChapterTitle());
            chapterBook.setChapterId(item.getChapterId());
            String content = "";
            if (null != chapterTable) {
                // Looked up by chapter id and the key built above. With no open table, content
                // stays empty.
                content = chapterTable.queryContent(item.getChapterId(), chapterBook.getChapterMixId());
            }
            // Null or empty content sets STATE_OTHER_LOADING and leaves the text unset. The
            // chapter's url is set below in both cases.
            if (TextUtils.isEmpty(content)) {
                chapterBook.state = STATE_OTHER_LOADING;
            } else {
                chapterBook.setText(content);
            }
            chapterBook.setBookId(bookId);
            chapterBook.setChapterId(item.getChapterId());
            chapterBook.setUrl(item.getUrl());
        }
        return chapterBook;
    }

    /**
     * The read order must match writeToParcel: super fields, bookId, servertag, bookTitle, then
     * the chapter list.
     */
    public OfflineBook(Parcel src) {
        super(src);
        bookId = src.readString();
        servertag = src.readString();
        bookTitle = src.readString();
        // The list is rebuilt with BookCatalogItem's class loader. chapterTable is not reopened
        // and bookTag stays null.
        chapterList = src.readArrayList(BookCatalogItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bookId);
        dest.writeString(servertag);
        dest.writeString(bookTitle);
        dest.writeList(chapterList);
    }

    public static final Parcelable.Creator<OfflineBook> CREATOR = new Parcelable.Creator<OfflineBook>() {
        @Override
        public OfflineBook createFromParcel(Parcel source) {
            return new OfflineBook(source);
        }

        @Override
        public OfflineBook[] newArray(int size) {
            return new OfflineBook[size];
        }
    };

}
