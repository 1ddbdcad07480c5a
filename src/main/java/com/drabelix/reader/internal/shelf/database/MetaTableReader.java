/*
 * Reads per-book key/value metadata from a table whose rows carry meta_id, meta_key and
 * meta_value; the caller picks the table and decides how the keys map onto its objects.
 */
package com.drabelix.reader.internal.shelf.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanlemex.util.LogUtil;

import java.util.HashMap;

public abstract class MetaTableReader extends DatabaseHolder {
    protected MetaTableReader(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Returns a new map, which is empty when no rows match or the query fails, because errors are
     * logged rather than thrown. If a key repeats, the later row's value replaces the earlier one.
     */
    public HashMap<String, String> queryMeta(String table, String bookId) {
        HashMap<String, String> values = new HashMap<String, String>();
        try {
            Cursor cursor = database.query(table, new String[]{"meta_id", "meta_key", "meta_value"},
                    "meta_id=?", new String[]{bookId},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor.getColumnIndex("meta_key"));
                    String value = cursor.getString(cursor.getColumnIndex("meta_value"));
                    values.put(key, value);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            LogUtil.i("shelfmeta", "meta table query exception: " + e.getMessage());
        }
        return values;
    }
}
