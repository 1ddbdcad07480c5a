/*
 * Holds the SQLite handle that each DAO subclass uses through the protected database field.
 */
package com.drabelix.reader.internal.shelf.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseHolder {
    protected SQLiteDatabase database;

    public DatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }
}
