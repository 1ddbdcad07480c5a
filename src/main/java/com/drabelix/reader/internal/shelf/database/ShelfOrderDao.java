/*
 * Copies each given book's server tag into the book_shelf_order rows matched by bookid, one update
 * per book. Null input does nothing, and a book without a matching row changes nothing. An
 * exception silently ends the remaining updates and keeps the earlier ones.
 */
package com.drabelix.reader.internal.shelf.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drabelix.reader.internal.entity.ShelfBook;

import java.util.List;

public class ShelfOrderDao extends DatabaseHolder {
    public ShelfOrderDao(SQLiteDatabase db) {
        super(db);
    }

    public void updateOrderServerTags(List<ShelfBook> orderedBooks) {
        if (orderedBooks == null) return;
        try {
            for (int i = 0; i < orderedBooks.size(); i++) {
                ShelfBook shelfBook = orderedBooks.get(i);
                ContentValues values = new ContentValues();
                values.put("server_tag", shelfBook.getServertag());
                database.update("book_shelf_order", values, "bookid=?", new String[]{shelfBook.getBookid()});
            }
        } catch (Exception ignored) {
        }
    }
}
