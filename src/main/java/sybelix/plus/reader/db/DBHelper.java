/*
 * Opens the chapter database at one directory and name path, registers itself in DBManager under
 * that path on construction, and counts users through retain and release.
 */
package sybelix.plus.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

class DBHelper extends SQLiteOpenHelper {

	private static final int VERSION = 10;

	private DBManager dbManager;
	private String path;
	private int useCount;

	public DBHelper(Context context, String dirPath, String dbName) {
		super(new DBContext(context, dirPath), dbName, null, VERSION);

		this.path = dirPath + File.separator + dbName;
		useCount = 0;
		
		dbManager = DBManager.with(context);
		dbManager.put(this.path, this);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ChapterTable.TABLE_SCHEME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the chapter table and recreates it, so cached text is discarded
		// rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + ChapterTable.TABLE_NAME);
		onCreate(db);
	}

	public void retain() {
		useCount++;
	}

	public void release() {
		useCount--;
		// At zero uses the database closes and the path is unregistered, so the next ChapterTable
		// for that path builds a new helper.
		if (useCount <= 0) {
			close();
			dbManager.remove(path);
		}
	}
}
