/*
 * Opens the app's SQLite database at version 1 and creates LogTable, with an autoincrement key, a
 * timestamp, a level and a message. insertLog appends one row per call inside its own transaction
 * and closes the connection afterwards. optimize runs a vacuum and then a reindex on a database
 * the caller passes in.
 */
package org.galnelia.hiro7216.telandpc;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogDatabaseHelper extends SQLiteOpenHelper {
	private static final String  MY_DATABASE_NAME = "telandpcdb";
	private static final int MY_DATABASE_VERSION = 1;

	public LogDatabaseHelper(Context context) {
		super(context, MY_DATABASE_NAME, null, MY_DATABASE_VERSION);
	}

	// データベース作成、初回のみ
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "";
		
		sql = sql + "create table " + "LogTable" + " (";
	    sql = sql + " " + "No" + " integer primary key autoincrement";
	    sql = sql + "," + "DateTime" + " text not null";
	    sql = sql + "," + "Level" + " text not null";
	    sql = sql + "," + "Log" + " text not null";
	    sql = sql + ")";
	    db.execSQL(sql);

		// The DateTime,No index fits queries that order by time with ties broken by insertion
		// number; the Level index fits filtering by level.
		sql = "create index idx1_" + "LogTable" + " ON " + "LogTable" + " (" + "DateTime" + ", " + "No" + ")";
		db.execSQL(sql);

		sql = "create index idx2_" + "LogTable" + " ON " + "LogTable" + " (" + "Level" + ")";
		db.execSQL(sql);
	}

	// 再reindex
	private static void reindex(SQLiteDatabase db){
	    db.beginTransaction();
	    try {
	        db.execSQL("reindex");
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	    }
	}

	// vacuum
	private static void vacuum(SQLiteDatabase db){
	     // Runs outside any transaction, because SQLite rejects VACUUM inside one; only reindex
	     // opens a transaction.
	     db.execSQL("vacuum");
	}

	public static void optimize(SQLiteDatabase db){
		vacuum(db);
		reindex(db);
	}

	public synchronized long insertLog(String level, String log) {
	   	long newRowId = 0;
       	Date date = new Date();
    	// The pattern puts year/month/day on one line and 24-hour hour:minute:second on the next,
    	// in the default time zone, so each stored time spans two lines.
    	SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance();
    	dateFormat.applyPattern( "yyyy/MM/dd\nHH:mm:ss" ) ;
       	String nowDateTime = dateFormat.format(date);

	    ContentValues cv = new ContentValues();
	    cv.put("DateTime", nowDateTime);
	    cv.put("Level", level);
	    cv.put("Log", log);

    	SQLiteDatabase db = getWritableDatabase();
	    db.beginTransaction();
	    try {
    		// insert returns the new No value, or -1 when the row could not be written, and that
    		// value is what the caller gets back.
    		newRowId = db.insert("LogTable", null, cv);
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();

	        // Close the database
	        db.close();
	    }
    	
    	return newRowId;
	}
	

    /**
     * There are no upgrade steps; with the version fixed at 1 this is never called.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
