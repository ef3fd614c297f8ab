/*
 * Keeps one SQLiteOpenHelper per application context, built lazily by the synchronized
 * getInstance. Callers get only its readable or writable database through the static methods.
 */
package cn.selrilor.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's single database "hucn.db". Tables are created by their users (AppDBUtils,
 * UserDBUtils) with CREATE TABLE IF NOT EXISTS, so onCreate and onUpgrade do nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "hucn.db";

	/**
	 * Since onUpgrade is empty, raising this would change no table.
	 */
	private static final int DB_VERSION = 1;

	private static DatabaseHelper instance;

	private final Context appContext;

	private DatabaseHelper(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
		this.appContext = appContext;
	}

	private static synchronized DatabaseHelper getInstance(Context context) {
		// Uses the application context so the helper is not tied to one activity; a context
		// without one is used as it is.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A different application context, such as a new test application, gets a new helper.
		if (instance == null || instance.appContext != app) {
			instance = new DatabaseHelper(app);
		}
		return instance;
	}

	public static SQLiteDatabase getWritableDatabase(Context context) {
		return getInstance(context).getWritableDatabase();
	}

	public static SQLiteDatabase getReadableDatabase(Context context) {
		return getInstance(context).getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
