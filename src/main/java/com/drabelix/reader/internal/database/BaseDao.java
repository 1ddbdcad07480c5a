/*
 * Holds an application context and the SQLiteDatabase obtained from DatabaseManager at
 * construction, both protected so subclass DAOs can query through them.
 */
package com.drabelix.reader.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * @Description: Base Dao
 */
public class BaseDao {
	protected Context context;
	protected SQLiteDatabase database;
	
	public static BaseDao create(Context context){
		return new BaseDao(context);
	}
	
	public BaseDao(Context context){
		this.context = context.getApplicationContext();
		database = DatabaseManager.getInstance(context).getDatabase();
	}
}
