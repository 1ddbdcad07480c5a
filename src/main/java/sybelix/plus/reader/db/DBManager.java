/*
 * Keeps a process-wide map from database file path to its DBHelper, created on the first with()
 * call and holding the application context.
 */
package sybelix.plus.reader.db;

import android.content.Context;

import java.util.HashMap;

public class DBManager {
	
	public static DBManager sInstance;
	
	protected Context context;
	private HashMap<String, DBHelper> dbMap;

	public static DBManager with(Context context) {
		if (sInstance == null) {
			sInstance = new DBManager(context);
		}
		
		return sInstance;
	}

	private DBManager(Context context) {
		this.context = context.getApplicationContext();
		dbMap = new HashMap<String, DBHelper>();
	}

	public void put(String path, DBHelper helper) {
		// The first registration wins; a later helper for the same path is not stored.
		if (!dbMap.containsKey(path)) {
			dbMap.put(path, helper);
		}
	}

	public boolean contains(String path) {
		return dbMap.containsKey(path);
	}

	public DBHelper get(String path) {
		return !dbMap.containsKey(path) ? null : dbMap.get(path);
	}

	public void remove(String path) {
		if (dbMap.containsKey(path)) {
			// Closes the helper before dropping it from the map.
			dbMap.get(path).close();
			dbMap.remove(path);
		}
	}
}
