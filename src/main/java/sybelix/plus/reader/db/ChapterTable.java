/*
 * Caches chapter text in a SQLite table keyed by a chapter_id string, with one database file per
 * directory and name. The constructor takes the DBHelper that DBManager holds for the full path,
 * or creates one, which registers itself. It then counts one use and keeps a writable database;
 * close() gives that use back. When the SD card is not mounted, db stays null and every method
 * does nothing and returns its default: null, true, false or an empty list. Lookups and deletes go
 * by the chapter_id column, and the chapterTitle argument serves as a key only in queryContent and
 * delete.
 */
package sybelix.plus.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChapterTable {

	/** PrimaryKey **/
	public static final String KEY_ID = "_id";
	public static final String KEY_CHAPTER_ID = "chapter_id";

	public static final String KEY_CONTENT = "content";

	public static final String TABLE_NAME = "chapter";
	/**
	 * chapter_id is not declared unique, so the insert paths call exist() first and update
	 * matching rows instead of inserting.
	 */
	public static final String TABLE_SCHEME = "CREATE TABLE " + TABLE_NAME
			+ " (_id integer primary key autoincrement, chapter_id text, content text);";
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * 
	 * 返回所有字段
	 */
	private static String[] columns() {
		return new String[] { KEY_CHAPTER_ID, KEY_CONTENT };

	}

	public static ChapterTable from(Context con, String dirPath, String dbName) {
		return new ChapterTable(con, dirPath, dbName);
	}

	private ChapterTable(Context con, String dirPath, String dbName) {
		// Without a mounted card no helper is retained, db stays null, and close() later does
		// nothing.
		if (APUtil.isSDCardMounted()) {
			dbHelper = DBManager.with(con).get(
					dirPath + File.separator + dbName);
			if (dbHelper == null) {
				dbHelper = new DBHelper(con, dirPath, dbName);
			}
			// Each ChapterTable counts as one user of the shared helper; close() balances this
			// call.
			dbHelper.retain();
			db = dbHelper.getWritableDatabase();
		}

	}

	/**
	 * Synchronized on this instance; both the existence check and the stored key use chaperIndex,
	 * and chapterTitle is not written.
	 */
	public synchronized void insertOrUpdate(String chapterTitle,
			String chaperIndex, String content) {
		if (db != null && db.isOpen()) {
			if (!exist(chapterTitle, chaperIndex)) {
				ContentValues values = new ContentValues();
				values.put(KEY_CHAPTER_ID, chaperIndex);
				values.put(KEY_CONTENT, content);
				db.insert(TABLE_NAME, null, values);
			} else {
				ContentValues values = new ContentValues();
				values.put(KEY_CHAPTER_ID, chaperIndex);
				values.put(KEY_CONTENT, content);
				db.update(TABLE_NAME, values, KEY_CHAPTER_ID + "=?",
						new String[] { chaperIndex });
			}
		}
	}

	public void insertChapterList(List<ChapterInfo> infoList) {
		if (infoList != null && infoList.size() > 0) {
			if (db != null && db.isOpen()) {
				db.beginTransaction();
				try {
					for (int i = 0; i < infoList.size(); i++) {
						ChapterInfo info = infoList.get(i);
						// The stored key is derived from title and id by ReaderHelper; this
						// derived value, not getChapterid(), is what exist() actually matches.
						String chapterId = ReaderHelper.computeChapterMd5(
								info.getChaptertitle(), info.getChapterid());
						if (!exist(info.getChapterid(), chapterId)) {
							ContentValues values = new ContentValues();
							values.put(KEY_CHAPTER_ID, chapterId);
							values.put(KEY_CONTENT, info.getText());
							db.insert(TABLE_NAME, null, values);
						} else {
							ContentValues values = new ContentValues();
							values.put(KEY_CHAPTER_ID, chapterId);
							values.put(KEY_CONTENT, info.getText());
							db.update(TABLE_NAME, values,
									KEY_CHAPTER_ID + "=?",
									new String[] { chapterId });
						}
					}
					// If any row throws, the catch skips this call, so endTransaction rolls back
					// every row of the list.
					db.setTransactionSuccessful();
				} catch (Exception e) {
				}
				db.endTransaction();
			}
		}
	}

	public String queryContent(String chapterTitle, String chaperIndex) {
		String content = null;
		if (db != null && db.isOpen()) {
			Cursor mCursor = db.query(TABLE_NAME, columns(), KEY_CHAPTER_ID
					+ "=?", new String[] { chaperIndex }, null, null, null);

			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					content = mCursor.getString(mCursor
							.getColumnIndex(KEY_CONTENT));
				}
			}

			if (mCursor != null) {
				mCursor.close();
			}

			// When nothing, or empty text, is stored under chaperIndex, the lookup is retried with
			// chapterTitle as the chapter_id key.
			if (TextUtils.isEmpty(content)) {
				mCursor = db.query(TABLE_NAME, columns(), KEY_CHAPTER_ID
						+ "=?", new String[] { chapterTitle }, null, null, null);

				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						content = mCursor.getString(mCursor
								.getColumnIndex(KEY_CONTENT));
					}
				}

				if (mCursor != null) {
					mCursor.close();
				}
			}

		}
		return content;
	}
	
	public boolean isContentEmpty(String chapterTitle, String chaperIndex) {
		boolean isEmpty = true;
		if (db != null && db.isOpen()) {
			try {
				// length(content) is computed in SQL, so the chapter text itself is not loaded
				// into the cursor.
				Cursor mCursor = db.query(TABLE_NAME, new String[] {
						KEY_CHAPTER_ID, "length(" + KEY_CONTENT + ")" },
						KEY_CHAPTER_ID + "=?", new String[] { chaperIndex },
						null, null, null);

				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						String cursorStr = mCursor.getString(mCursor
								.getColumnIndex("length(" + KEY_CONTENT + ")"));
						try {
							// NULL content yields a null length string; parseInt then throws, the
							// error is logged and isEmpty stays true, as it does for length 0.
							int numChar = Integer.parseInt(cursorStr);
							if (0 < numChar) {
								isEmpty = false;
							}
						} catch (Exception e) {
							LogUtil.x(e);
						}
					}
				}

				if (mCursor != null) {
					mCursor.close();
				}
			} catch (Exception e) {
				LogUtil.x(e);
			}

		}
		return isEmpty;
	}

	public List<ChapterState> queryContentState() {
		List<ChapterState> list = new ArrayList<ChapterState>();
		if (db != null && db.isOpen()) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT ").append(KEY_CHAPTER_ID).append(", ")
						.append("length(").append(KEY_CONTENT).append(")")
						.append(" from ").append(TABLE_NAME).append(";");

				String sqlString = sb.toString();

				Cursor mCursor = db.rawQuery(sqlString, null);
				int count = 0;
				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						do {
							String chapterId = mCursor.getString(mCursor.getColumnIndex(KEY_CHAPTER_ID));
							String contentLengthStr = mCursor.getString(mCursor.getColumnIndex("length(" + KEY_CONTENT + ")"));
							try {
								// Rows with NULL content fail parseInt and are left out of the
								// list; count is overwritten on each row.
								count = Integer.parseInt(contentLengthStr);
								ChapterState state = new ChapterState(chapterId, count);
								list.add(state);
							} catch (Exception e) {
								LogUtil.x(e);
							}
						} while (mCursor.moveToNext());
					}
				}
				if (mCursor != null) {
					mCursor.close();
				}
			} catch (Exception e) {
				LogUtil.x(e);
			}
		}

		return list;
	}

	public boolean exist(String chapterTitle, String chaperIndex) {
		boolean exist = false;
		if (db != null && db.isOpen()) {
			// Only chaperIndex is matched against chapter_id.
			Cursor mCursor = db.query(TABLE_NAME, new String[] { KEY_CHAPTER_ID },
					KEY_CHAPTER_ID + "=?", new String[] { chaperIndex }, null,
					null, null);
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					exist = true;
				}
			}

			if (mCursor != null) {
				mCursor.close();
			}
		}

		return exist;
	}

	public void delete(String chapterTitle, String chaperIndex) {
		if (db != null && db.isOpen()) {
			// Removes rows keyed by either argument, so text cached under the title fallback key
			// is removed as well.
			db.delete(TABLE_NAME, KEY_CHAPTER_ID + "=? OR " + KEY_CHAPTER_ID
					+ "=?", new String[] { chaperIndex, chapterTitle });
		}
	}

	public void deleteList(List<String> chapterTitleList,
			List<String> chapterIndexList) {
		if (db != null && db.isOpen()) {
			db.beginTransaction();
			try {
				// The loop is bounded by the title list but reads the index list, so that list
				// must be at least as long; an exception is logged and the whole batch rolls back.
				for (int i = 0; i < chapterTitleList.size(); i++) {
					db.delete(TABLE_NAME, KEY_CHAPTER_ID + "=?",
							new String[] { chapterIndexList.get(i) });
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.x(e);
			}
			db.endTransaction();
		}
	}

	/**
	 * 删除全部数据
	 */
	public void deleteAll() {
		if (db != null && db.isOpen()) {
			db.delete(TABLE_NAME, null, null);
		}

	}

	public void close() {
		if (db != null) {
			// The helper closes its database only when the last ChapterTable sharing it releases;
			// nulling db makes later calls no-ops.
			dbHelper.release();
			db = null;
		}
	}

}
