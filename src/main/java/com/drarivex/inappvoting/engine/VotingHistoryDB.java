/*
 * Keeps a local SQLite log of voting history in one table, one row per VotingHistoryItem.
 * addHistoryItem writes an item's fields as a row, and getAllHistory rebuilds items by column
 * position, so the column order in onCreate and the read order must stay in step. Both methods are
 * synchronized on this helper. Raising DATABASE_VERSION drops and recreates the table, which
 * discards all stored rows.
 */
package com.drarivex.inappvoting.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivex.inappvoting.engine.types.VotingHistoryItem;

import java.util.LinkedList;
import java.util.List;

public class VotingHistoryDB extends SQLiteOpenHelper {

	// all static variables
	// database versions
	private static final int DATABASE_VERSION = 3;

	// database name
	private static final String DATABASE_NAME = "BGT_IAV";

	// history table name
	private static final String TABLE_HISTORY = "history";

	// history Table columns names
	private static final String KEY_ID = "id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DATETIME = "datetime";
	private static final String KEY_VOTES = "votes";
	private static final String KEY_VOTE_LEFT = "votes_left";
	private static final String KEY_CONTESTANT = "contestant";
	private static final String KEY_USER = "user";
	private static final String KEY_TEXT = "text";
	private static final String KEY_ERROR = "error";
	private static final String KEY_VOTE_LOCKED = "votes_locked";
	private static final String KEY_VOTE_ID = "vote_id";

	public VotingHistoryDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order fixes the cursor indexes used by getAllHistory, from id at 0 through
		// vote_id at 10; a column added in the middle shifts every later index.
		String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_HISTORY + " ( " + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TYPE + " STRING, " + KEY_DATETIME + " LONG, " + KEY_VOTES
				+ " INTEGER, " + KEY_VOTE_LEFT + " INTEGER, " + KEY_CONTESTANT + " STRING, " + KEY_USER + " STRING, "
				+ KEY_TEXT + " STRING, " + KEY_ERROR + " STRING," + KEY_VOTE_LOCKED + " INTEGER, " + KEY_VOTE_ID
				+ " INTEGER )";

		db.execSQL(CREATE_HISTORY_TABLE);
	}

	/**
	 * No migration is done: every stored row is lost, and onCreate builds the current schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

		// Create tables again
		onCreate(db);
	}

	/**
	 * mID is not written, because AUTOINCREMENT assigns the id. The type is stored via toString
	 * and read back with valueOf, which accepts only a constant's name.
	 */
	public synchronized void addHistoryItem(VotingHistoryItem item) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, item.mType.toString());
		values.put(KEY_DATETIME, item.mDatetime);
		values.put(KEY_VOTES, item.mVotes);
		values.put(KEY_VOTE_LEFT, item.mVotesLeft);
		values.put(KEY_CONTESTANT, item.mContestant);
		values.put(KEY_USER, item.mUser);
		values.put(KEY_TEXT, item.mText);
		values.put(KEY_ERROR, item.mError);
		values.put(KEY_VOTE_LOCKED, item.mLockedVotes);
		values.put(KEY_VOTE_ID, item.mVoteId);

		// Inserting Row
		db.insert(TABLE_HISTORY, null, values);
	}

	/**
	 * max_items is checked only after a row is added. With max_items 2 and five rows, the loop
	 * stops at count 2; with max_items 0, one item is still returned. There is no ORDER BY, so
	 * rows come back in whatever order SQLite yields them.
	 */
	public synchronized List<VotingHistoryItem> getAllHistory(int max_items) {
		List<VotingHistoryItem> historyList = new LinkedList<VotingHistoryItem>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;

		SQLiteDatabase db = this.getWritableDatabase();
		// A null database, a null cursor or an empty table each yield the empty list.
		if (db == null)
			return historyList;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor == null)
			return historyList;

		try {
		if (cursor.moveToFirst() == false)
			return historyList;

		int count = 0;
		// Loop through all rows and add to list
		do {
			VotingHistoryItem item = new VotingHistoryItem();
			// Numeric columns are read as text and parsed, so a NULL or non-numeric value throws
			// out of the method; the finally block still closes the cursor.
			item.mID = Integer.parseInt(cursor.getString(0));
			item.mType = VotingHistoryItem.VotingItemType.valueOf(cursor.getString(1));
			item.mDatetime = Long.parseLong(cursor.getString(2));
			item.mVotes = Integer.parseInt(cursor.getString(3));
			item.mVotesLeft = Integer.parseInt(cursor.getString(4));
			item.mContestant = cursor.getString(5);
			item.mUser = cursor.getString(6);
			item.mText = cursor.getString(7);
			item.mError = cursor.getString(8);
			item.mLockedVotes = Integer.parseInt(cursor.getString(9));
			item.mVoteId = Integer.parseInt(cursor.getString(10));
			// Adding item to list
			historyList.add(item);
			count++;

		} while (cursor.moveToNext() && count < max_items);
		} finally {
			cursor.close();
		}

		return historyList;
	}

}
