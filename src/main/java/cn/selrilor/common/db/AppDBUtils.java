/*
 * SQLite persistence for AppInfo download records in appTable, looked up by the url column.
 * creatAppTable must run before the other methods can find the table. Writes go through
 * getContentValues, and reads map columns by position in cursorToApp, so every SELECT must list
 * name, icon, url, download, size, status in that order. All methods except creatAppTable are
 * synchronized static, so they serialize on the class. Readers print exceptions and return null or
 * an empty list.
 */
package cn.selrilor.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selrilor.common.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppDBUtils {

	private static String TABLENAME = "appTable";

	private static final String NAME = "name";
	private static final String URL = "url";
	private static final String ICON = "icon";
	private static final String SIZE = "size";
	private static final String DOWNLOAD = "download";
	private static final String STATUS = "status";

	public static void creatAppTable(Context context) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		// IF NOT EXISTS makes repeated calls harmless. url has no UNIQUE constraint, so one row
		// per url holds only if callers delete before saving.
		String str = "CREATE TABLE IF NOT EXISTS " + TABLENAME
				+ " ( \"_id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "\"" + NAME + "\" NVARCHAR  DEFAULT NULL," + "\"" + ICON
				+ "\" NVARCHAR DEFAULT NULL," + "\"" + URL
				+ "\" NVARCHAR DEFAULT NULL," + "\"" + DOWNLOAD
				+ "\" NVARCHAR DEFAULT NULL," + "\"" + SIZE + "\" INTEGER ,"
				+ "\"" + STATUS + "\" INTEGER " + ");";
		db.execSQL(str);
	}

	/**
	 * AppInfo's flag is stored in the status column.
	 */
	private static ContentValues getContentValues(AppInfo app) {
		ContentValues values = new ContentValues();
		values.put(NAME, app.getName());
		values.put(ICON, app.getIcon());
		values.put(URL, app.getUrl());
		values.put(DOWNLOAD, app.getDownloadInfo());
		values.put(SIZE, app.getSize());
		values.put(STATUS, app.getFlag());
		return values;
	}

	/**
	 * 保存app
	 * 
	 * @param context
	 * @param app
	 */
	public synchronized static void saveApp(Context context, AppInfo app) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		// Each call adds a new row; an existing row with the same url is not replaced.
		db.insert(TABLENAME, null, getContentValues(app));
	}

	/**
	 * <p>
	 * 根据url获取app信息
	 * 
	 * @param context
	 * @param appUrl
	 * @return
	 */
	public synchronized static AppInfo getAppInfoByUrl(Context context,
			String appUrl) {
		AppInfo c = null;
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);

		Cursor cursor = null;

		try {
			String sql = "SELECT " + NAME + "," + ICON + "," + URL + ","
					+ DOWNLOAD + "," + SIZE + "," + STATUS + " FROM "
					+ TABLENAME + " where " + URL + "=?";
			// String.valueOf turns a null url into the text "null", so a null argument matches
			// only rows whose url is that text.
			cursor = db.rawQuery(sql, new String[] { String.valueOf(appUrl) });

			// The break means at most the first matching row is read. On an empty result
			// isAfterLast is already true, so c stays null.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				c = cursorToApp(cursor);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return c;
	}

	/**
	 * <p>
	 * 获取所有app
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static List<AppInfo> getAppInfos(Context context) {
		List<AppInfo> cList = new ArrayList<AppInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
		try {
			String sql = "SELECT " + NAME + "," + ICON + "," + URL + ","
					+ DOWNLOAD + "," + SIZE + "," + STATUS + " FROM "
					+ TABLENAME + " ";
			cursor = db.rawQuery(sql, null);
			// The result is assigned only after cursorToApps returns, so any exception leaves the
			// empty list created above.
			cList = cursorToApps(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cList;
	}

	/**
	 * 删除指定的app
	 * 
	 * @param context
	 * @param url
	 */
	public static synchronized void deleteApp(Context context, String url) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		db.delete(TABLENAME, URL + "=?", new String[] { String.valueOf(url) });
	}

	/**
	 * 删除所有已完成的
	 * 
	 * @param context
	 */
	public static synchronized void deleteAllComplete(Context context) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		// Removes every row whose status (AppInfo flag) equals 1.
		db.delete(TABLENAME, STATUS + "=" + 1, null);
	}

	/**
	 * 更新app信息
	 * 
	 * @param context
	 * @param app
	 */
	public static synchronized void updateApp(Context context, AppInfo app) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		// Overwrites all six columns, url included, on every row whose url equals app.getUrl().
		db.update(TABLENAME, getContentValues(app), URL + "=?",
				new String[] { String.valueOf(app.getUrl()) });
	}

	private static List<AppInfo> cursorToApps(Cursor cursor) {
		List<AppInfo> cList = new ArrayList<AppInfo>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AppInfo c = cursorToApp(cursor);
			cList.add(c);
			cursor.moveToNext();
		}
		return cList;
	}

	/**
	 * Indexes 0 to 5 follow the column order in the SELECT statements above.
	 */
	private static AppInfo cursorToApp(Cursor cursor) {
		AppInfo app = new AppInfo();
		app.setName(cursor.getString(0));
		app.setIcon(cursor.getString(1));
		app.setUrl(cursor.getString(2));
		app.setDownloadInfo(cursor.getString(3));
		app.setSize(cursor.getInt(4));
		app.setFlag(cursor.getInt(5));

		return app;
	}

}
