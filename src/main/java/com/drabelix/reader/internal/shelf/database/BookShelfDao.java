/*
 * Reads and updates rows of the book_shelf table through the shared database handle. loadAll
 * fetches only each row's bookid and then fills the server tag and book URL from book_shelf_meta
 * through ShelfBookMetaLoader. saveSyncInfo and updateHidden write fields of the given books back
 * to the rows whose bookid matches.
 */
package com.drabelix.reader.internal.shelf.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabelix.reader.internal.entity.ShelfBook;

import java.util.ArrayList;
import java.util.List;

public class BookShelfDao extends DatabaseHolder {
    private static String[] bookIdColumns() {
        return new String[]{"bookid"};
    }

    public BookShelfDao(SQLiteDatabase db) {
        super(db);
    }

    public List<ShelfBook> loadAll() {
        List<ShelfBook> shelfBooks = new ArrayList<ShelfBook>();
        // Only bookid is selected, so readBook can rely on that column and no other.
        String[] columns = bookIdColumns();
        Cursor cursor = database.query("book_shelf", columns, null, null, null, null, null);
        // moveToFirst is false for an empty table, and the method then returns an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            // One loader is created per call and reused for every row.
            ShelfBookMetaLoader metaHelper = new ShelfBookMetaLoader(database);
            do {
                ShelfBook shelfBook = readBook(cursor);
                metaHelper.fillMeta(shelfBook);
                shelfBooks.add(shelfBook);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return shelfBooks;
    }

    public void saveSyncInfo(List<ShelfBook> orderedBooks) {
        if (orderedBooks == null) return;
        // Each book is a separate update with no transaction, so an exception stops the loop while
        // earlier rows stay updated; a book with no matching bookid changes nothing.
        try {
            for (int i = 0; i < orderedBooks.size(); i++) {
                ShelfBook shelfBook = orderedBooks.get(i);
                ContentValues values = new ContentValues();
                values.put("server_tag", shelfBook.getServertag());
                values.put("book_url", shelfBook.getBookurl());
                database.update("book_shelf", values, "bookid=?", new String[]{shelfBook.getBookid()});
            }
        } catch (Exception ignored) {
        }
    }

    public void updateHidden(List<ShelfBook> orderedBooks) {
        if (orderedBooks == null) return;
        try {
            for (int i = 0; i < orderedBooks.size(); i++) {
                ShelfBook shelfBook = orderedBooks.get(i);
                ContentValues values = new ContentValues();
                // Writes only the hide column, under the same per-row rules as saveSyncInfo.
                values.put("hide", shelfBook.getHide());
                database.update("book_shelf", values, "bookid=?", new String[]{shelfBook.getBookid()});
            }
        } catch (Exception ignored) {
        }
    }

    private ShelfBook readBook(Cursor cursor) {
        String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
        ShelfBook shelfBook = new ShelfBook();
        shelfBook.setBookid(bookId);
        return shelfBook;
    }
}
