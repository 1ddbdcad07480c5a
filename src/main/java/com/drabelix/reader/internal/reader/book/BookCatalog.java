package com.drabelix.reader.internal.reader.book;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's contents as stored with the shelf book (Gson, exposed fields only).
 */
public class BookCatalog {
    @Expose
    private String bookId;
    @Expose
    private List<BookCatalogItem> chapterList = new ArrayList<>();

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public List<BookCatalogItem> getChapterList() {
        return chapterList;
    }

    public void setChapterList(List<BookCatalogItem> chapterList) {
        this.chapterList = chapterList;
    }
}
