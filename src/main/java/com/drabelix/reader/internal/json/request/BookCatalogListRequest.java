/*
 * Asks for a book catalog under the derived action bookcataloglist, adding bookid as its only
 * field beside the shared ones from JsonRequest.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 获取书籍目录请求信息
 */
public class BookCatalogListRequest extends SimpleRequest {
    @Expose
    private String bookid;

    public BookCatalogListRequest(Context context) {
        super(context);
    }

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }
}
