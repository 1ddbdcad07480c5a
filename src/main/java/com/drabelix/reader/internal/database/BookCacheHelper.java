/*
 * Keeps a history of store books in the book_history table, one row per bookid and server_tag
 * pair, each stamped with a lastmodify time in epoch milliseconds. save inserts a new pair or
 * overwrites an existing one, and only an insert then calls trimTo(200). trimTo reads every row
 * through getAll, newest first, drops the oldest rows from the tail, clears the table and writes
 * the kept rows back in one transaction. fromCursor and toValues convert between StoreBook and the
 * columns listed in columns(). toValues leaves lastmodify out, so each writer sets it explicitly.
 */
package com.drabelix.reader.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.ArrayList;
import java.util.List;

public class BookCacheHelper extends BaseDao {
	/**
	 * Must include lastmodify, because fromCursor reads it and trimTo writes it back.
	 */
	private static String[] columns() {
		return new String[] { "bookid", "title", "author",
				"description", "image", "finishflag",
				"categoryname", "star", "totalviews",
				"wordtotal", "lastupdate", "book_md",
				"server_tag", "book_url", "lastmodify" };
	}
	/**
	 * Builds a new helper on every call; no instance is shared.
	 */
	public static BookCacheHelper getInstance(Context context){
		return new BookCacheHelper(context);
	}
	private BookCacheHelper(Context context) {
		super(context);

	}
	public void save(StoreBook book) {
		ContentValues values = toValues(book);
		// Stamping with the current time moves a re-saved book to the front of getAll's order.
		values.put("lastmodify", System.currentTimeMillis());
		// A null bookid makes exists return false, so the row is inserted.
		if (!exists(book.getBookid(), book.getServertag())) {
			// After this insert the table is cut back to its 200 newest rows; the update branch
			// never trims.
			database.insert("book_history", null, values);
			// maximum saved store book
			trimTo(200);
		} else {
			String where = "bookid=? AND server_tag=?";
			String[] whereArgs = new String[] { book.getBookid(), book.getServertag() };
			// All columns are overwritten, including the fresh lastmodify, for every row matching
			// the pair.
			database.update("book_history", values, where, whereArgs);
		}
	}
	public List<StoreBook> getAll() {
		List<StoreBook> bookList = new ArrayList<StoreBook>();
		String where = null;
		String[] whereArgs = null;
		// Newest first, so trimTo can drop the oldest rows by cutting the tail of this list.
		String orderBy = "lastmodify DESC";
		Cursor cursor = database.query("book_history", columns(), where, whereArgs, null, null, orderBy);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				StoreBook book = fromCursor(cursor);
				bookList.add(book);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return bookList;
	}
	public boolean exists(String bookId, String serverTag) {
		// Returns false without querying when there is no id.
		if (bookId == null) {
			return false;
		}
		String table = "book_history";
		String[] columns = { "bookid" };
		String where = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag };
		Cursor cursor = database.query(table, columns, where, whereArgs, null, null, null);
		// moveToFirst succeeds only when at least one row matched the pair.
		boolean exists = cursor != null && cursor.moveToFirst();
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}
	/**
	 * trim all saved books to make the total number is $limit
	 */
	public void trimTo(int limit) {
		// With 201 rows and a limit of 200, the list holds 201 books newest first, the last one is
		// removed, and the remaining 200 are written back.
		List<StoreBook> bookList = getAll();
		boolean needClip = bookList != null && bookList.size() > limit;
		if (needClip) {
			while (bookList.size() > limit) {
				bookList.remove(bookList.size() - 1);
			}
			// The table is emptied before the transaction begins, and the kept rows are then
			// reinserted.
			clear();
			database.beginTransaction();
			try {
				for (int i = 0; i < bookList.size(); ++i) {
					StoreBook book = bookList.get(i);
					ContentValues values = toValues(book);
					// Reuses the stored timestamp rather than the current time, so the
					// newest-first order survives the rewrite.
					values.put("lastmodify", book.getLastmodify());
					database.insert("book_history", null, values);
				}
				// The transaction is marked successful only when every insert has run; otherwise
				// endTransaction rolls the inserts back.
				database.setTransactionSuccessful();
			} catch (Exception e) {
			}
			database.endTransaction();
		}
	}
	public void deleteBook(String bookId, String serverTag) {
		String where = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag };
		database.delete("book_history", where, whereArgs);
	}
	public void clear() {
		database.delete("book_history", null, null);
	}
	private StoreBook fromCursor(Cursor cursor) {
		String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String author = cursor.getString(cursor.getColumnIndex("author"));
		String description = cursor.getString(cursor.getColumnIndex("description"));
		String image = cursor.getString(cursor.getColumnIndex("image"));
		String finishFlag = cursor.getString(cursor.getColumnIndex("finishflag"));
		String categoryName = cursor.getString(cursor.getColumnIndex("categoryname"));
		String star = cursor.getString(cursor.getColumnIndex("star"));
		String totalViews = cursor.getString(cursor.getColumnIndex("totalviews"));
		String wordCount = cursor.getString(cursor.getColumnIndex("wordtotal"));
		String lastUpdate = cursor.getString(cursor.getColumnIndex("lastupdate"));
		String md = cursor.getString(cursor.getColumnIndex("book_md"));
		String serverTag = cursor.getString(cursor.getColumnIndex("server_tag"));
		String bookUrl = cursor.getString(cursor.getColumnIndex("book_url"));
		long lastmodify = cursor.getLong(cursor.getColumnIndex("lastmodify"));

		StoreBook book = new StoreBook();
		book.setBookid(bookId);
		book.setTitle(title);
		book.setAuthor(author);
		book.setDescription(description);
		book.setImage(image);
		book.setFinishflag(finishFlag);
		book.setCategoryname(categoryName);
		book.setStar(star);
		book.setTotalviews(totalViews);
		book.setWordcount(wordCount);
		book.setLastupdate(lastUpdate);
		book.setMd(md);
		book.setServertag(serverTag);
		book.setBookurl(bookUrl);
		book.setLastmodify(lastmodify);
		return book;
	}
	/**
	 * lastmodify is not set here; save and trimTo each add it.
	 */
	private ContentValues toValues(StoreBook book) {
		ContentValues values = new ContentValues();
		values.put("bookid", book.getBookid());
		values.put("title", book.getTitle());
		values.put("author", book.getAuthor());
		values.put("description", book.getDescription());
		values.put("image", book.getImage());
		values.put("finishflag", book.getFinishflag());
		values.put("categoryname", book.getCategoryname());
		values.put("star", book.getStar());
		values.put("totalviews", book.getTotalviews());
		values.put("wordtotal", book.getWordcount());
		values.put("lastupdate", book.getLastupdate());
		values.put("book_md", book.getMd());
		values.put("server_tag", book.getServertag());
		values.put("book_url", book.getBookurl());
		return values;
	}

}
