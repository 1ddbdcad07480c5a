/*
 * Base for table wrappers: the constructor fetches the shared writable database and keeps it in db
 * for subclass queries.
 */
package com.lanlemex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

class APDBTable {
	public final static String KEY_ID = "_id";
	protected SQLiteDatabase db;
	public APDBTable(Context context){
		db = APDBManager.getInstance(context).openDB();
	}
}
