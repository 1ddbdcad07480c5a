/*
 * Fills a ShelfBook's server tag and book URL from the book_shelf_meta rows keyed by its bookid;
 * null books and books whose getIsnative is true are left untouched.
 */
package com.drabelix.reader.internal.shelf.database;

import android.database.sqlite.SQLiteDatabase;

import com.drabelix.reader.internal.entity.ShelfBook;

import java.util.HashMap;

public class ShelfBookMetaLoader extends MetaTableReader {
    public ShelfBookMetaLoader(SQLiteDatabase db) {
        super(db);
    }

    public void fillMeta(ShelfBook shelfBook) {
        if (shelfBook == null) return;
        if (shelfBook.getIsnative()) return;
        HashMap<String, String> values = queryMeta("book_shelf_meta", shelfBook.getBookid());
        // A missing key yields null, which overwrites any value the book already held.
        String serverTag = values.get("server_tag");
        shelfBook.setServertag(serverTag);
        String bookUrl = values.get("book_url");
        shelfBook.setBookurl(bookUrl);
    }
}
