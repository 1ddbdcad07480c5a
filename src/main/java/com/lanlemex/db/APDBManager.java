/*
 * Lazily created single manager that owns one SQLiteOpenHelper for main.db and caches the writable
 * database it opens. Tables get the database through openDB, which opens it again after closeDB.
 * The helper creates the "me" table and, on a version upgrade, drops and recreates it.
 */
package com.lanlemex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class APDBManager {
	private static APDBManager sInstance;
	public static APDBManager getInstance(Context context){
		if(sInstance==null){
			// Keeps the application context so the singleton does not hold on to an Activity.
			sInstance = new APDBManager(context.getApplicationContext());
		}
		
		return sInstance;
	}
	public final static String DB_NAME = "main.db";
	public final static int DB_VERSION = 11;
	private Context context;
	private SQLiteOpenHelper openHelper;
	private SQLiteDatabase db;
	private APDBManager(Context context) {
		this.context = context.getApplicationContext();
		openHelper = new SimpleOpenHelper(this.context);
	}

	public SQLiteDatabase openDB(){
		// Opens the database when no handle is cached or when the cached one has been closed.
		if(db==null){
			db = openHelper.getWritableDatabase();
		}else if(!db.isOpen()){
			db = openHelper.getWritableDatabase();
		}
		return db;
	}
	
	public void closeDB(){
		if(db!=null){
			if(db.isOpen())
				db.close();
			// Clearing the field makes the next openDB fetch a fresh handle.
			db = null;
		}
	}
	class SimpleOpenHelper extends SQLiteOpenHelper{

		public SimpleOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(APTableMe.TABLE_SCHEME);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every stored row of the table rather than migrating it.
			db.execSQL("DROP TABLE IF EXISTS "+APTableMe.TABLE_NAME);
			onCreate(db);
		}
		
	}
}
