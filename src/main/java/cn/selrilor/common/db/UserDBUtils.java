/*
 * Stores saved login accounts (uid, account, password, recommend) in userTable, using the same
 * pattern as AppDBUtils. creatUserTable must run first. Writes go through getContentValues, and
 * reads map uid, account, password, recommend by position in cursorToUser. Queries return the
 * newest rows first by _id. getLastUser picks the newest row with recommend set to 1. Updates and
 * deletes are matched by uid.
 */
package cn.selrilor.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selrilor.common.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserDBUtils {

	private static String TABLENAME = "userTable";
	
	public static void creatUserTable(Context context){
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		// uid is stored as text and parsed back to a long on read. recommend defaults to 0 when
		// not set.
		String str = "CREATE TABLE IF NOT EXISTS " + TABLENAME
				+ " ( \"_id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "\"uid\" NVARCHAR  DEFAULT NULL,"
				+ "\"account\" NVARCHAR  DEFAULT NULL,"
				+ "\"password\" NVARCHAR DEFAULT NULL,"
				+ "\"recommend\" INTEGER DEFAULT 0" + ");";
		db.execSQL(str);
	}
	
	private static ContentValues getContentValues(User user) {
		ContentValues values = new ContentValues();
		values.put("uid", user.getUserId());
		values.put("account", user.getName());
		values.put("password", user.getPassword());
		values.put("recommend", user.getRecommend());
		return values;
	}

	/**
	 * 保存USER
	 * 
	 * @param context
	 * @param user
	 */
	public synchronized static void saveUser(Context context, User user) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		db.insert(TABLENAME, null, getContentValues(user));
	}

	/**
	 * 查询所有的用户信息
	 * @param context
	 * @return
	 */
	public synchronized static List<User> getAllUsers(Context context) {
		List<User> users = new ArrayList<User>();
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);

		Cursor cursor = null;
		try {
			String sql = "SELECT uid,account,password,recommend FROM "
					+ TABLENAME + " order by _id desc" + " limit 0," + 100;
			cursor = db.rawQuery(sql, null);
			// If any row fails to map, the empty list created above is returned, since the
			// assignment never completes.
			users = cursorToUsers(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return users;
	}
	
	/**
	 * 取最后的用户登录
	 * @param context
	 * @return
	 */
	public synchronized static User getLastUser(Context context) {
		User c = null;
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);

		Cursor cursor = null;

		try {
			// Returns the newest row with recommend=1, or null if no row has it.
			String sql = "SELECT uid,account,password,recommend FROM "
					+ TABLENAME + " where recommend=1 order by _id desc"
					+ " limit 0," + 1;
			cursor = db.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				c = cursorToUser(cursor);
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
	 * 根据账号获取用户
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public synchronized static User geUserByName(Context context, String name) {
		User c = null;
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);

		Cursor cursor = null;

		try {
			// The lookup uses no ORDER BY, so if several rows share the account, the row returned
			// is not fixed.
			String sql = "SELECT uid,account,password,recommend FROM "
					+ TABLENAME +" where account=?"
					+ " limit 0," + 1;
			cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				c = cursorToUser(cursor);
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
	 * 删除指定的用户
	 * 
	 * @param context
	 * @param user
	 */
	public static synchronized void deleteUser(Context context, User user) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		// Removes every row whose uid matches the user's id.
		db.delete(TABLENAME, "uid=" + user.getUserId(), null);

	}

	/**
	 * 更新用户信息
	 * 
	 * @param context
	 * @param user
	 */
	public static synchronized void updateUser(Context context, User user) {
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
		// Overwrites all four columns on every row matching the user's uid.
		db.update(TABLENAME, getContentValues(user), "uid=" + user.getUserId(),
				null);
	}

	private static List<User> cursorToUsers(Cursor cursor) {
		List<User> cList = new ArrayList<User>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			User c = cursorToUser(cursor);
			cList.add(c);
			cursor.moveToNext();
		}
		return cList;
	}

	private static User cursorToUser(Cursor cursor) {

		User user = new User();
		// A null or non-numeric uid makes Long.parseLong throw. The caller's catch then yields
		// null from getLastUser and geUserByName, or an empty list from getAllUsers.
		user.setUserId(Long.parseLong(cursor.getString(0)));
		user.setName(cursor.getString(1));
		user.setPassword(cursor.getString(2));
		user.setRecommend(cursor.getInt(3));
		return user;
	}
}
