/*
 * Stores and reads bookmarks in the bookmark table, grouping them per book by the pair of book id
 * and server tag. addBookmark converts a Bookmark through toContentValues and adds its creation
 * time. getBookmarks maps each matching row back through readBookmark, which relies on the names
 * listed in bookmarkColumns. An empty server tag in the list and bulk-delete methods is replaced
 * by one fixed default tag, so those two methods act on the same rows.
 */
package com.drabelix.reader.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.drabelix.reader.internal.entity.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 书签dao
 */
public class BookmarkDao extends BaseDao
{
	/**
	 * Projection for getBookmarks; readBookmark looks up each of these names in the cursor, so a
	 * name dropped here leaves it without that column.
	 */
	private static String[] bookmarkColumns()
	{
		return new String[] { "_id",
				"bookid", "server_tag",
				"digest",
				"lastposition_chapter_id",
				"lastposition_chapter_title",
				"lastposition_byte_index",
				"lastposition_char_index",
				"isnative",
				"create_time_millis" };
	}

	/**
	 * Each call constructs a new DAO; nothing is cached here.
	 */
	public static BookmarkDao getInstance(Context context)
	{
		return new BookmarkDao(context);
	}

	private BookmarkDao(Context context)
	{
		super(context);
	}

	public void addBookmark(Bookmark bookmark)
	{

		ContentValues values = toContentValues(bookmark);
		// The time is set here and not in toContentValues, so it records the moment of insertion;
		// getBookmarks sorts ascending on it, which yields bookmarks in the order they were added.
		values.put("create_time_millis", System.currentTimeMillis());
		database.insert("bookmark", null, values);
	}

	/**
	 * 获取指定书籍的书签
	 *
	 * @param bookId
	 * @return
	 */
	public List<Bookmark> getBookmarks(String bookId, String serverTag)
	{
		// A null or empty tag falls back to the default tag, the same one deleteBookmarks uses.
		if(TextUtils.isEmpty(serverTag))
		{
			serverTag = "kuaiting";
		}
		List<Bookmark> result = new ArrayList<Bookmark>();

		String[] cols = bookmarkColumns();
		String selection = "bookid=? AND server_tag=?";
		String[] selectArgs = new String[] { bookId, serverTag };
		String orderBy = "create_time_millis ASC";
		Cursor cursor = database.query("bookmark", cols, selection, selectArgs, null, null, orderBy);
		// moveToFirst is false for an empty result, so no match yields an empty list, never null.
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				Bookmark bookmark = readBookmark(cursor);
				result.add(bookmark);
			}
			while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return result;
	}

	/**
	 * 从数据库删除一个书签
	 *
	 * @param id
	 */
	public void deleteBookmark(int id)
	{
		String whereClause = "_id=?";
		String[] whereArgs = new String[] { Integer.toString(id) };
		database.delete("bookmark", whereClause, whereArgs);
	}

	/**
	 * 删除指定书籍的书签
	 *
	 * @param bookId
	 */
	public void deleteBookmarks(String bookId, String serverTag)
	{
		if(TextUtils.isEmpty(serverTag))
		{
			serverTag = "kuaiting";
		}
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag };
		database.delete("bookmark", whereClause, whereArgs);
	}

	/**
	 * read Bookmark from cursor
	 *
	 * @param cursor
	 * @return
	 */
	private Bookmark readBookmark(Cursor cursor)
	{
		// Columns are found by name, so the order in bookmarkColumns does not matter.
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
		String serverTag = cursor.getString(cursor.getColumnIndex("server_tag"));
		String digest = cursor.getString(cursor.getColumnIndex("digest"));
		String positionChapterId = cursor.getString(cursor.getColumnIndex("lastposition_chapter_id"));
		String positionChapterTitle = cursor.getString(cursor.getColumnIndex("lastposition_chapter_title"));
		int positionCharIndex = cursor.getInt(cursor.getColumnIndex("lastposition_char_index"));
		int positionByteIndex = cursor.getInt(cursor.getColumnIndex("lastposition_byte_index"));

		int isNative = cursor.getInt(cursor.getColumnIndex("isnative"));
		long createTimeMillis = cursor.getLong(cursor.getColumnIndex("create_time_millis"));

		Bookmark b = new Bookmark();
		b.setId(id);
		b.setBookid(bookId);
		b.setServertag(serverTag);
		b.setDigest(digest);
		b.setLastpositionChapterId(positionChapterId);
		b.setLastpositionChapterTitle(positionChapterTitle);
		b.setLastpositionByteIndex(positionByteIndex);
		b.setLastpositionCharIndex(positionCharIndex);
		b.setIsnative(isNative);
		b.setCreateTimeMillis(createTimeMillis);
		return b;
	}

	/**
	 * turn a bookmark to ContentValues
	 *
	 * @param b
	 * @return
	 */
	private ContentValues toContentValues(Bookmark b)
	{
		// _id is not written here, and create_time_millis is added by addBookmark.
		ContentValues values = new ContentValues();
		values.put("bookid", b.getBookid());
		values.put("server_tag", b.getServertag());
		values.put("digest", b.getDigest());
		values.put("lastposition_chapter_id", b.getLastpositionChapterId());
		values.put("lastposition_chapter_title", b.getLastpositionChapterTitle());
		values.put("lastposition_byte_index", b.getLastpositionByteIndex());
		values.put("lastposition_char_index", b.getLastpositionCharIndex());
		// The boolean flag is stored as the integer 1 or 0.
		values.put("isnative", b.getIsnative() ? 1 : 0);
		return values;
	}
}
