/*
 * Stores a pinned flag for each shelf book in the book_shelf_order table, keyed by the bookid and
 * server_tag pair. The flag is written as 1 or 0 and read back as true for any nonzero value. save
 * acts as an upsert, guarded by exists. It inserts all three columns for a new pair and updates
 * only is_on_top for an existing one. isOnTop defaults to false when the id is empty or no row
 * matches. getAll turns every stored row into a BookShelfOrder object.
 */
package com.drabelix.reader.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.drabelix.reader.internal.entity.BookShelfOrder;

import java.util.ArrayList;
import java.util.List;

public class BookShelfOrderDao extends BaseDao {
    private static String[] columns() {
        return new String[]{"bookid", "is_on_top", "server_tag"};
    }
    public static BookShelfOrderDao getInstance(Context context){
        return new BookShelfOrderDao(context);
    }
    private BookShelfOrderDao(Context context) {
        super(context);
    }
    public void save(String bookId, String serverTag, boolean isOnTop) {
        // A null or empty bookId writes nothing at all.
        if (!TextUtils.isEmpty(bookId)) {
            ContentValues values = new ContentValues();
            // Only the insert path stores the key columns; the update path leaves them as they
            // are.
            if (!exists(bookId, serverTag)) {
                values.put("bookid", bookId);
                values.put("server_tag", serverTag);
                // For example, true becomes 1 and false becomes 0.
                values.put("is_on_top", isOnTop ? 1 : 0);
                database.insert("book_shelf_order", null, values);
            } else {
                values.put("is_on_top", isOnTop ? 1 : 0);
                String whereClause = "bookid=? AND server_tag=?";
                String[] whereArgs = new String[] { bookId, serverTag };
                database.update("book_shelf_order", values, whereClause, whereArgs);
            }
        }
    }
    public boolean isOnTop(String bookId, String serverTag) {
        boolean isOnTop = false;
        // An empty id returns false without any query.
        if (!TextUtils.isEmpty(bookId)) {
            String table = "book_shelf_order";
            String[] columns = columns();
            String selection = "bookid=? AND server_tag=?";
            String[] selectionArgs = new String[] { bookId , serverTag};
            Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Any nonzero value counts as pinned, not just 1.
                isOnTop = cursor.getInt(cursor.getColumnIndex("is_on_top")) != 0;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return isOnTop;
    }
    public List<BookShelfOrder> getAll() {
        List<BookShelfOrder> list = new ArrayList<BookShelfOrder>();
        String table = "book_shelf_order";
        String[] columns = columns();
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
                String serverTag = cursor.getString(cursor.getColumnIndex("server_tag"));
                // The stored integer is converted to a boolean below, on the same nonzero rule as
                // isOnTop.
                int _isOnTop = cursor.getInt(cursor.getColumnIndex("is_on_top"));
                BookShelfOrder order = new BookShelfOrder();
                order.setBookId(bookId);
                order.setServertag(serverTag);
                order.setOnTop(_isOnTop != 0);
                list.add(order);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }
    /**
     * Unlike save and isOnTop, this method does not check for an empty bookId.
     */
    public boolean exists(String bookId, String serverTag) {
        String table = "book_shelf_order";
        String[] columns = new String[] { "bookid" };
        String selection = "bookid=? AND server_tag=?";
        String[] selectionArgs = new String[] { bookId ,serverTag};
        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
        boolean exists = (cursor != null && cursor.moveToFirst());
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }
    public void deleteOrder(String bookId, String serverTag) {
        String table = "book_shelf_order";
        String where = "bookid=? AND server_tag=?";
        // Deletes only the row for this exact pair; other books are unaffected.
        String[] whereArgs = new String[] { bookId, serverTag };
        database.delete(table, where, whereArgs);
    }
}
