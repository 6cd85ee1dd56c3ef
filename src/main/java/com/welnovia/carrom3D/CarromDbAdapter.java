/*
 * Stores string values under string keys in one two-column SQLite table, replacing a key's row
 * when it is written again. open() must run before addValue or getValue, because it creates the
 * helper and the writable handle both use; close() releases them. The create statement uses "if
 * not exists", so running it again keeps an existing table and its rows.
 */
package com.welnovia.carrom3D;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CarromDbAdapter {

	private static final String DATABASE_NAME = "carromthreed";
	private static final String DATABASE_TABLE = "keyvalues";
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_CREATE =
			"create table if not exists keyvalues (name varchar(32) primary key, value text);";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The upgrade only reruns the idempotent create, so existing rows survive a version
			// change.
			onCreate(db);
		}
	}

	public CarromDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public CarromDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		// The create runs on every open as well, so the table exists even if the database file was
		// already at the current version without it.
		mDb.execSQL(DATABASE_CREATE);

		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public void addValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("name", key);
		values.put("value", value);
		// CONFLICT_REPLACE on the primary key makes this an upsert: writing ("k","a") and then
		// ("k","b") leaves a single row holding "b".
		mDb.insertWithOnConflict(DATABASE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getValue(String key) {
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] {"value"}, "name=?",
				new String[] {key}, null, null, null);
		String value = null;
		// A missing key yields null; because name is the primary key, at most one row can match.
		if (cursor.moveToFirst()) {
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}
}
