package com.lordalin.greedyspiders.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Adapter for Stars table in Sqlite database. Eacho User has Stars, eacho level
 * has Stars and the user obtains stars by completing levels. So the Star Table
 * holds the number of stars that the user has per level.
 * 
 */
public class StarsDBAdapter {
	public static final String KEY_LEVEL = "level";
	public static final String KEY_SCENARIO = "scenario_key";
	public static final String KEY_STAR = "star";
	public static final String DATABASE_TABLE = "stars";
	public static final String KEY_ROWID = "id";


	/**
	 * Internal
	 */

	private static final String DATABASE_NAME = "GreedySpiders";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " + 
		KEY_LEVEL + " integer not null" + ", " +
		KEY_STAR + " integer not null" + ", " +
		KEY_SCENARIO + " text not null" + ");";

	private static StarsDBAdapter instance;
	
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;



	/**
	 * Built through getInstance; the first ctx passed is kept for the life of the singleton and
	 * later calls ignore theirs.
	 */
	protected StarsDBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	
	
	/**
	 * Get singleton instance
	 * @param ctx Application Context
	 * @return
	 */

	public static StarsDBAdapter getInstance(Context ctx) {
		if (instance == null) {
			instance = new StarsDBAdapter(ctx);
		}
		return instance;
	}
	
	/**
	 * Gets muttable and manageable SQLite database for Greedy Spiders.
	 * This method should be called in a synchronized field to close it after usage.
	 * However, it is recommended to use open() and close() methods in most cases. 
	 * @return
	 */
	public synchronized SQLiteDatabase getDatabase() {
		// Makes a new helper on each call and leaves mDb unset; the caller closes the returned
		// database.
		mDbHelper = new DatabaseHelper(this.mCtx);
		return mDbHelper.getWritableDatabase();
	}


	/**
	 * Open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	private synchronized StarsDBAdapter open() throws SQLException {
		// Every public method opens and closes around its own work, and all are synchronized on
		// this instance so no call replaces mDb or mDbHelper while another uses them.
		mDbHelper = new DatabaseHelper(this.mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close database.
	 */
	private synchronized void close() {
		// A database opened directly by DatabaseHelper is not held by the helper, so it is closed
		// here on its own before the helper.
		mDb.close();
		mDbHelper.close();
	}


	/**
	 * Saves a Star for scenario
	 * @param keyScenario
	 * @param level
	 * @param star number of stars obtained to remember the best
	 */
	public synchronized void saveStar(String keyScenario, Integer level, Integer star){
		// Keeps one best count per scenario and level: with 2 stored, saving 3 updates it, while
		// saving 1 or 2 leaves 2.
		open();

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_LEVEL, level); 
		initialValues.put(KEY_STAR, star); 
		initialValues.put(KEY_SCENARIO, keyScenario); 

		// Query for actual star count 
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] {
			KEY_LEVEL, KEY_STAR }, KEY_LEVEL + " = ? and " + KEY_SCENARIO + " = ?", new String[]{String.valueOf(level), keyScenario}, null,
			null, KEY_LEVEL + " asc", null);

		try {
	
			cursor.moveToFirst();
			// There are no stars, insert the fisrt
			if (cursor.getCount()==0) {
				// With no row yet for this scenario and level, any count, even 0, is stored.
				mDb.insert(DATABASE_TABLE, null, initialValues);
			} else {
				// If the new number of stars is higher than current, update it. 
				if(star.intValue() > cursor.getInt(1)) {
					// Level and scenario are rewritten with the values they already have, so only
					// the star count changes.
					mDb.update(DATABASE_TABLE, initialValues, KEY_SCENARIO + " = ? and " + KEY_LEVEL + " = ?", new String[]{keyScenario, String.valueOf(level)});
				}
			}
	
		} finally {
			cursor.close();
			close();
		}
	}
	
	/**
	 * Gets the total number of stars in the scenario
	 * @param keyScenario
	 * @return
	 */
	public synchronized int getStarsInScenario(String keyScenario) {
		open();
		int total = 0;

		// Query for actual star count 
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] {
				"SUM(" + KEY_STAR + ")"
		}, KEY_SCENARIO + " = ?", new String[] {keyScenario}, KEY_SCENARIO, null, null);

		try {
			// Grouping by scenario means no matching rows give no group, so an unknown scenario
			// returns 0.
			if (cursor.moveToFirst()) {
				total = cursor.getInt(0);
			}
		} finally {
			cursor.close();
			close();
		}
		return total;
	}
	
	/**
	 * Gets the number of last unlocked level in the scenario
	 * @param keyScenario
	 * @return
	 */
	public synchronized int getLastUnlockLevelInScenario(String keyScenario) {
		open();
		int last = 0;

		// Query for the highest level
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_LEVEL }, KEY_SCENARIO + " = ?", new String[] { keyScenario }, null, null, KEY_LEVEL + " DESC");

		try {
			// Rows come highest level first, so the first row holds the last unlocked level; a
			// scenario with no rows returns 0.
			if (cursor.moveToFirst()) {
				last = cursor.getInt(0);
			}
		} finally {
			cursor.close();
			close();
		}
		return last;
	}

	/**
	 * Gets the user total stars of levels.
	 * @return
	 */
	public synchronized int getTotalStars() {
		open();
		int total = 0;

		// Query for actual star count 
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] {
				"SUM(" + KEY_STAR + ")"
		},  null, null, null, null, null);

		try {
			// SUM with no grouping gives one row even for an empty table, with a NULL value.
			if (cursor.moveToFirst()) {
				total = cursor.getInt(0);
			}
		} finally {
			cursor.close();
			close();
		}
		return total;
	}
	
	/**
	 * Fetch all Stars per level organized by scenario_key
	 * @return Object containing all stars groupped by scenario_key
	 */
	public synchronized HashMap<String, HashMap<Integer, Integer>> fetchAllStars() {
		open();
		HashMap<String, HashMap<Integer, Integer>> starLevelsByScenario = new HashMap<String, HashMap<Integer, Integer>>();
		Cursor cur = mDb.query(DATABASE_TABLE, new String[] {
			KEY_LEVEL, KEY_STAR, KEY_SCENARIO},
			null, null, null, null, KEY_LEVEL + " asc", null);

		try {
			cur.moveToFirst();
			// Levels come ascending, and a second row for the same scenario and level overwrites
			// the first in the map.
			while(!cur.isAfterLast()) {
				Integer level = cur.getInt(0);
				Integer star = cur.getInt(1);
				String scenarioKey = cur.getString(2);
				
				if (starLevelsByScenario.containsKey(scenarioKey)) {
					HashMap<Integer, Integer> starLevelsInScene = starLevelsByScenario.get(scenarioKey);
					starLevelsInScene.put(level, star);
					starLevelsByScenario.put(scenarioKey, starLevelsInScene);
				} else {
					HashMap<Integer, Integer> starLevelsInScene = new HashMap<Integer, Integer>();
					starLevelsInScene.put(level, star);
					starLevelsByScenario.put(scenarioKey, starLevelsInScene);
				}
				cur.moveToNext();
			}
			
		} finally {
			cur.close();
			close();
		}
		
		return starLevelsByScenario;
	}

	/**
	 * Deletes all stars in the database
	 */
	public synchronized void deleteAll() {
		open();
		mDb.delete(DATABASE_TABLE, "", null); //Deletes all stars
		close();
	}
	
	/**
	 * Database Helper for stars
	 * */
	private class DatabaseHelper extends SQLiteOpenHelper {

		private File mDBFile;

		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION runs onUpgrade, which drops the table and every saved star.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.mDBFile = context.getDatabasePath(DATABASE_NAME);
		}

		@Override
		public synchronized void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("StarsDBAdapter", "Upgrading database from version " + oldVersion
					+ " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {

			SQLiteDatabase db;
			// An existing file is opened directly, so the helper's version check, onCreate and
			// onUpgrade run only when the file does not exist yet.
			if (this.mDBFile.exists()) {
				// NO_LOCALIZED_COLLATORS carries no open-mode bits, so this opens read-write and
				// skips locale collator setup.
				db = SQLiteDatabase.openDatabase(this.mDBFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} else {
				db = super.getWritableDatabase();
			}

			return db;
		}
	}
}
