/*
 * Owns the local SQLite database acDB with three tables: history, notification and progress. Each
 * add or clear method opens a writable handle, runs one statement and closes it. The display
 * methods return a live Cursor, which the caller must close along with the helper, as
 * ProgressFragment does.
 */
package com.quaritix.appcharge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "acDB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and rebuilds every table.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String HISTORY_TABLE = "history";
    private static final String NOTIFICATION_TABLE = "notification";
    private static final String PROGRESS_TABLE = "progress";

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // addHistory leaves lastmodified out, so SQLite fills it with CURRENT_TIMESTAMP, which
        // SQLite records in UTC.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + HISTORY_TABLE + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "received TEXT, "
                + "counter INTEGER, "
                + "lastmodified DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + "amount INTEGER )";

        String CREATE_MESSAGE_TABLE = "CREATE TABLE "
                + NOTIFICATION_TABLE + "( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message TEXT, "
                + "title TEXT )";

        // adid is the primary key, so each ad has at most one row; finish starts at 0 and
        // updateProgress sets it to 1.
        String CREATE_PROGRESS_TABLE = "CREATE TABLE " + PROGRESS_TABLE + "(adid INTEGER PRIMARY KEY, name TEXT, description TEXT, package TEXT, amount INTEGER, finish INTEGER DEFAULT 0)";

        db.execSQL(CREATE_MESSAGE_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);
        db.execSQL(CREATE_PROGRESS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade discards all stored history, notifications and progress, and onCreate then
        // rebuilds the tables empty.
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PROGRESS_TABLE);
        onCreate(db);
    }

    public void clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(HISTORY_TABLE, null, null);
        db.close(); // Closing database connection
    }

    public void clearMessage() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(NOTIFICATION_TABLE, null, null);
        db.close(); // Closing database connection
    }

    public Cursor displayHistory() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("Select * from " + HISTORY_TABLE, null);
    }

    public Cursor displayMessage() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns at most ten notification rows; no ORDER BY is given, so the order is whatever
        // SQLite returns.
        return db.rawQuery("Select * from " +
                NOTIFICATION_TABLE +
                " LIMIT 10", null);
    }

    public void addHistory(int amount, String received, int counter) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("amount", amount);
        contentValues.put("received", received);
        contentValues.put("counter", counter);
        db.insert(HISTORY_TABLE, null, contentValues);
        db.close();
    }

    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public void addMessage(String message, String title) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("message", message);
        contentValues.put("title", title);
        db.insert(NOTIFICATION_TABLE, null, contentValues);
        db.close();
    }

    public void addProgress(int adid, String name, String description, String packageName, int amount) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("adid", adid);
        contentValues.put("name", name);
        contentValues.put("description", description);
        contentValues.put("package", packageName);
        contentValues.put("amount", amount);
        // SQLiteDatabase.insert reports a failure such as a duplicate adid by returning -1 rather
        // than throwing, so a second call with the same adid leaves the first row as it was.
        db.insert(PROGRESS_TABLE, null, contentValues);
        db.close();
    }

    public void updateProgress(int adid) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("finish", 1);

        // updating row
        String where = "adid=?";
        String[] whereArgs = new String[]{String.valueOf(adid)};
        // Matches the row by adid passed as a string argument; an adid with no row updates
        // nothing.
        db.update(PROGRESS_TABLE, values, where, whereArgs);
    }



    public Cursor displayProgress() {
        // The caller owns the returned cursor and must close it and this helper when done.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("Select * from " + PROGRESS_TABLE, null);
    }
}
