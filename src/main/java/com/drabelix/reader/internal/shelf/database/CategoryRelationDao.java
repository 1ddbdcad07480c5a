/*
 * Copies each given book's server tag into the book_category_relation rows whose book_id matches;
 * the key column here is book_id, not bookid as in book_shelf. Null input does nothing, and an
 * exception silently ends the remaining updates.
 */
package com.drabelix.reader.internal.shelf.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drabelix.reader.internal.entity.ShelfBook;

import java.util.List;

public class CategoryRelationDao extends DatabaseHolder {
    public CategoryRelationDao(SQLiteDatabase db) {
        super(db);
    }

    public void updateServerTags(List<ShelfBook> books) {
        if (books == null) return;
        try {
            for (int i = 0; i < books.size(); i++) {
                ShelfBook shelfBook = books.get(i);
                ContentValues values = new ContentValues();
                values.put("server_tag", shelfBook.getServertag());
                database.update("book_category_relation", values, "book_id=?", new String[]{shelfBook.getBookid()});
            }
        } catch (Exception ignored) {
        }
    }
}
