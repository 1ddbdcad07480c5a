/*
 * Manages the book_category table of cate_id and name pairs and looks categories up by exact name.
 * The constructor seeds three built-in categories with fixed negative ids. Each one is inserted
 * only when its name is absent, so repeated construction adds nothing. addCategory inserts a name
 * without an id and reads the stored row back through getByName, so the caller receives whatever
 * cate_id the table assigned.
 */
package com.drabelix.reader.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drabelix.reader.internal.entity.BookCategory;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryDao extends BaseDao {
	private static String[] columns() {
		return new String[]{"cate_id", "name"};
	}
	/**
	 * Each call runs the constructor again, and with it three name lookups for the built-in
	 * categories.
	 */
	public static BookCategoryDao getInstance(Context context){
		return new BookCategoryDao(context);
	}
	private BookCategoryDao(Context context) {
		super(context);
		// special category
		insertCategory(-10001, "\u5168\u90e8\u5206\u7c7b");
		insertCategory(-10002, "\u672a\u5206\u7c7b");
		insertCategory(-10003, "\u517b\u80a5\u533a");
	}
	/**
	 * Returns null when the name already exists rather than returning the existing category.
	 */
	public BookCategory addCategory(String name) {
		BookCategory category = null;
		if (!exists(name)) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			// cate_id is not supplied here, so it comes from the table itself.
			database.insert("book_category", null, values);
			category = getByName(name);
		}
		return category;
	}
	/**
	 * Inserts a built-in category with a fixed id.
	 */
	private BookCategory insertCategory(int category, String name) {
		BookCategory cate = null;
		// The check is by name, not id, so a built-in category is skipped if its name is already
		// stored.
		if (!exists(name)) {
			ContentValues values = new ContentValues();
			// Fixed negative ids keep the built-in categories distinct from ones the table
			// assigns.
			values.put("cate_id", category);
			values.put("name", name);
			database.insert("book_category", null, values);
			cate = getByName(name);
		}
		return cate;
	}
	public BookCategory getByName(String name) {
		BookCategory category = null;
		String where = "name=?";
		String[] whereArgs = new String[] { name };
		Cursor cursor = database.query("book_category", columns(), where, whereArgs, null, null, null);
		// Only the first matching row is used; with no match the result is null.
		if (cursor != null && cursor.moveToFirst()) {
			int cateId = cursor.getInt(cursor.getColumnIndex("cate_id"));
			String _name = cursor.getString(cursor.getColumnIndex("name"));
			category = new BookCategory();
			category.setCateId(cateId);
			category.setName(_name);
		}
		if (cursor != null) {
			cursor.close();
		}
		return category;
	}
	public List<BookCategory> getAll() {
		List<BookCategory> categoryList = new ArrayList<BookCategory>();
		String where = null;
		String[] whereArgs = null;
		Cursor cursor = database.query("book_category", columns(), where, whereArgs, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int cateId = cursor.getInt(cursor.getColumnIndex("cate_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				BookCategory category = new BookCategory();
				category.setCateId(cateId);
				category.setName(name);
				categoryList.add(category);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return categoryList;
	}
	public boolean exists(String name) {
		String table = "book_category";
		String[] columns = { "cate_id" };
		String where = "name=?";
		String[] whereArgs = new String[] { name };
		Cursor cursor = database.query(table, columns, where, whereArgs, null, null, null);
		boolean exists = (cursor != null && cursor.moveToFirst());
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}
	public void deleteByName(String name) {
		String table = "book_category";
		String where = "name=?";
		String[] whereArgs = new String[] { name };
		database.delete(table, where, whereArgs);
	}
}
