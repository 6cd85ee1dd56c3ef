/*
 * Stores match results in a SQLite table named scoreboard, one row per match with start and end
 * timestamps, two team names and two scores. Callers construct the adapter with a Context, call
 * open() before any other method and call close() when done, because every query goes through the
 * mDb handle that open() sets. Dates are written as text through the shared dateFormat, and rows
 * are addressed by the autoincrement _id that createEntry returns.
 */
package com.welnovia.carrom3D;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScoreBoardDbAdapter {
	public static final String KEY_ROWID = "_id";
	/**
	 * Timestamps are stored as text in this fixed-width pattern, so comparing the strings follows
	 * time order.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	private static final String DATABASE_NAME = "carromthreed";
	private static final String DATABASE_TABLE = "scoreboard";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing database files.
	 */
	private static final int DATABASE_VERSION = 2;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Both statements use if not exists, so they can be rerun on an existing database without
	 * error or data loss.
	 */
	private static final String DATABASE_CREATE =
			"create table if not exists scoreboard (_id integer primary key autoincrement, "
					+ "start_date date not null, end_date date not null, teama varchar(32) not null, teamb varchar(32) not null, scorea int not null, scoreb int not null);";

	private static final String DATABASE_INDEX1 = "create index if not exists score_idx on scoreboard(_id);";	

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_INDEX1);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading only reruns the create statements, and because they use if not exists, an
			// existing scoreboard table and its rows are kept unchanged.
			onCreate(db);
		}
	}


	public ScoreBoardDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public ScoreBoardDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		// onCreate runs only when the database file is new, so this repeats the table creation to
		// make sure the table exists in a file that already reached the current version without
		// it.
		mDb.execSQL("create table if not exists scoreboard (_id integer primary key autoincrement, "
				+ "start_date date not null, end_date date not null, teama varchar(32) not null, teamb varchar(32) not null, scorea int not null, scoreb int not null);");

		return this;
	}

	public void close() {
		mDbHelper.close();
	}


	
	/**
	 * Returns the new row id, or -1 if the insert fails; if formatting or the insert throws, the
	 * method waits one second and then returns -1.
	 */
	public long createEntry(Date start_date, Date end_date, String teama, String teamb, int scorea, int scoreb) {
		long res = -1;

		for(int attempt = 0; attempt < 1; attempt++){

			try{
				ContentValues initialValues = new ContentValues();

				initialValues.put("start_date", dateFormat.format(start_date));
				initialValues.put("end_date", dateFormat.format(end_date));
				initialValues.put("teama", teama);
				initialValues.put("teamb", teamb);
				initialValues.put("scorea", scorea);
				initialValues.put("scoreb", scoreb);

				res = mDb.insert(DATABASE_TABLE, null, initialValues);
				break;
			}
			catch(Exception e){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}



		}
		return res;
	}

	
	

	/**
	 * Returns true only if at least one row was removed, so an already empty table gives false.
	 */
	public boolean deleteAllScores() {
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}



	public boolean deleteKey(int rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllKeys() {
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, "end_date",
				"teama", "teamb", "scorea", "scoreb" }, null,
				null, null, null, null);
	}

	/**
	 * Newest matches come first: rows are sorted by _id descending and capped at 100, so any older
	 * rows beyond that are left out.
	 */
	public Cursor fetchAllScoresOrdered() {
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, "end_date",
				"teama", "teamb", "scorea", "scoreb" }, null, null, null, null,
				" _id DESC", " 100");
	}


	/**
	 * Unlike the list queries, this returns start_date rather than end_date. The cursor is moved
	 * to its first row, and it has no rows when rowId does not exist, so callers should check the
	 * count before reading.
	 */
	public Cursor fetchKeyCursor(int rowId) throws SQLException {
		Cursor mCursor =mDb.query(true, DATABASE_TABLE, new String[]
				{KEY_ROWID, "start_date",
						"teama", "teamb", "scorea", "scoreb"}, KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * start_date is left as stored, and only the end time, names and scores change; returns false
	 * when no row has that id.
	 */
	public boolean updateKey(int rowId, Date end_date, String teama, String teamb, int scorea, int scoreb) {
		ContentValues args = new ContentValues();

		args.put("end_date", dateFormat.format(end_date));
		args.put("teama", teama);
		args.put("teamb", teamb);
		args.put("scorea", scorea);
		args.put("scoreb", scoreb);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}


	/**
	 * MAX yields a single row, so the loop reads one value; id starts at 0 for the case where the
	 * cursor has no row.
	 */
	int getMaxId(){
		String selectQuery = "SELECT MAX("+KEY_ROWID+") AS max_id FROM " + DATABASE_TABLE;
		Cursor cursor = mDb.rawQuery(selectQuery, null);

		int id = 0;
		if (cursor.moveToFirst()) {

			do {
				id = cursor.getInt(0);

			} while (cursor.moveToNext());

		}
		cursor.close();

		return id;
	}

}
