/*
 * Wraps the application context so that SQLiteOpenHelper, built with it, finds its database file
 * in a chosen directory instead of the default database folder.
 */
package sybelix.plus.reader.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DBContext extends ContextWrapper {
	
	private String mDirPath;
	
	public DBContext(Context base, String dirPath) {
		super(base.getApplicationContext());
		mDirPath = dirPath;
	}

	@Override
	public File getDatabasePath(String name) {
		// Missing parent directories are created so that opening the file for the first time does
		// not fail.
		File file = new File(mDirPath + File.separator + name);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		// The mode argument is not passed on; the file is opened or created directly at the
		// redirected path.
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
	}
	
}
