/*
 * Links a book, identified by its book_id and server_tag pair, to a category id in the
 * book_category_relation table. addRelation first deletes every row for the pair, so books added
 * through it have at most one category. getByCategory lists the books in one category, and getAll
 * lists every link. Both build BookCategoryRelation objects column by column from the cursor and
 * return an empty list when no rows match.
 */
package com.drabelix.reader.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drabelix.reader.internal.entity.BookCategoryRelation;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryRelationDao extends BaseDao {
	private static String[] columns() {
		return new String[]{"cate_id", "book_id", "server_tag"};
	}
	public static BookCategoryRelationDao getInstance(Context context){
		return new BookCategoryRelationDao(context);
	}
	private BookCategoryRelationDao(Context context) {
		super(context);
	}
	public void addRelation(String bookId, String serverTag, int cateId) {
		// Without this delete, moving a book to another category would leave its old link in
		// place.
		this.removeRelation(bookId, serverTag);
		ContentValues values = new ContentValues();
		values.put("cate_id", cateId);
		values.put("book_id", bookId);
		values.put("server_tag", serverTag);
		database.insert("book_category_relation", null, values);
	}
	/**
	 * 
	 * @param cateId category of the book
	 * @return all relation in this category
	 */
	public List<BookCategoryRelation> getByCategory(int cateId) {
		List<BookCategoryRelation> relationList = new ArrayList<BookCategoryRelation>();
		String where = "cate_id=?";
		// Selection arguments are strings, so an id such as -10002 is passed as "-10002".
		String[] whereArgs = new String[] { Integer.toString(cateId)};
		Cursor cursor = database.query("book_category_relation", columns(), where, whereArgs, null, null, null);
		// When the cursor is null or empty, the empty list is returned unchanged.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int _cateId = cursor.getInt(cursor.getColumnIndex("cate_id"));
				String bookId = cursor.getString(cursor.getColumnIndex("book_id"));
				String serverTag = cursor.getString(cursor.getColumnIndex("server_tag"));
				BookCategoryRelation relation = new BookCategoryRelation();
				relation.setCateId(_cateId);
				relation.setBookId(bookId);
				relation.setServertag(serverTag);
				relationList.add(relation);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return relationList;
	}
	public List<BookCategoryRelation> getAll() {
		List<BookCategoryRelation> relationList = new ArrayList<BookCategoryRelation>();
		String where = null;
		String[] whereArgs = null;
		Cursor cursor = database.query("book_category_relation", columns(), where, whereArgs, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int cateId = cursor.getInt(cursor.getColumnIndex("cate_id"));
				String bookId = cursor.getString(cursor.getColumnIndex("book_id"));
				String serverTag = cursor.getString(cursor.getColumnIndex("server_tag"));
				BookCategoryRelation relation = new BookCategoryRelation();
				relation.setCateId(cateId);
				relation.setBookId(bookId);
				relation.setServertag(serverTag);
				relationList.add(relation);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return relationList;
	}
	public void removeRelation(String bookId, String serverTag) {
		String where = "book_id=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag};
		// Removes the pair's links in every category at once.
		database.delete("book_category_relation", where, whereArgs);
	}
}
