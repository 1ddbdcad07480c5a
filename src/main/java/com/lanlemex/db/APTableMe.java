/*
 * Wraps the "me" table, whose rows are keyed by a text me_id separate from the autoincrement _id.
 * insert works as an upsert by calling exist first, and the query methods map rows through
 * cursorToObject and then close their cursor. Instances come from from(Context), which opens the
 * shared database.
 */
package com.lanlemex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

class APTableMe extends APDBTable {

	public final static String TABLE_NAME = "me";
	public final static String KEY_ME_ID = "me_id";
	public final static String KEY_ME_NAME = "me_name";
	public final static String KEY_ME_AGE = "me_age";

	/**
	 * Columns read by query and queryAll. _id is left out, so cursorToObject sees me_id, me_name
	 * and me_age at indexes 0 to 2.
	 */
	private static String[] columns() {
		return new String[] { KEY_ME_ID, KEY_ME_NAME, KEY_ME_AGE };
	}

	public final static String TABLE_SCHEME = "CREATE TABLE " + TABLE_NAME
			+ " (" + KEY_ID + " integer primary key autoincrement, " + KEY_ME_ID
			+ " text, " + KEY_ME_NAME + " text, " + KEY_ME_AGE + " integer"
			+ ");";

	public static APTableMe from(Context context) {
		return new APTableMe(context);
	}

	private APTableMe(Context context) {
		super(context);

	}

	public void insert(String id, String name, int age) {
		// Check and write are two separate statements. An existing me_id gets its name and age
		// updated, and otherwise a new row is inserted.
		if (!exist(id)) {
			ContentValues values = new ContentValues();
			values.put(KEY_ME_ID, id);
			values.put(KEY_ME_NAME, name);
			values.put(KEY_ME_AGE, age);
			db.insert(TABLE_NAME, null, values);
		}else{
			ContentValues values = new ContentValues();
			values.put(KEY_ME_NAME, name);
			values.put(KEY_ME_AGE, age);
			// The update matches every row with this me_id, so all duplicates change together.
			db.update(TABLE_NAME, values, KEY_ME_ID+"=?", new String[]{id});
		}
	}
	
	public Object query(String id){
		Object o = null;
		Cursor cursor = db.query(TABLE_NAME, columns(), KEY_ME_ID+"=?", new String[]{id}, null, null, null);
		
		// Only the first matching row is mapped. With no match, the result stays null.
		if(null!=cursor&&cursor.moveToFirst()){
			o = cursorToObject(cursor);
		}
		if(null!=cursor){
			cursor.close();
		}
		return o;
	}
	public List<Object> queryAll(){
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = db.query(TABLE_NAME, columns(), null, null, null, null, null);
		
		// An empty table makes moveToFirst return false, and the method returns an empty list
		// rather than null.
		if(null!=cursor&&cursor.moveToFirst()){
			do {
				list.add(cursorToObject(cursor));
				
			} while (cursor.moveToNext());
		}
		if(null!=cursor){
			cursor.close();
		}
		return list;
	}
	/**
	 * Changes only the age. If no row has this me_id, nothing is written.
	 */
	public void update(String id,int age){
		ContentValues values = new ContentValues();
		values.put(KEY_ME_AGE, age);
		db.update(TABLE_NAME, values, KEY_ME_ID+"=?", new String[]{id});
	}
	public boolean exist(String id){
		boolean exist = false;
		Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ME_ID}, KEY_ME_ID+"=?", new String[]{id}, null, null, null);
		
		if(null!=cursor&&cursor.moveToFirst()){
			exist = true;
		}
		if(null!=cursor){
			cursor.close();
		}
		return exist;
	}
	public void delete(String id){
		db.delete(TABLE_NAME, KEY_ME_ID+"=?", new String[]{id});
	}
	public void deleteAll(){
		// A null where-clause removes every row in the table.
		db.delete(TABLE_NAME, null, null);
	}
	public Object cursorToObject(Cursor cursor){
		return null;
	}
}
