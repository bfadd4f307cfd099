/*
 * Creates the app's SQLite database, named "DatabaseOpenHelper", with one items table that holds
 * both kinds of memo: text memos fill item_text, and voice memos fill url and runtime.
 */
package com.meldara.dualmemo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String ITEM_TABLE_CREATE = "CREATE TABLE items" +
            "(item_id INTEGER PRIMARY KEY, type INTEGER, name Text, date TEXT, time TEXT, item_text Text, url TEXT, runtime INTEGER)";

    public DatabaseOpenHelper(Context context) {
        super(context, "DatabaseOpenHelper", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ITEM_TABLE_CREATE);
    }

    /**
     * Runs only when the stored version is lower than DATABASE_VERSION, and as written it leaves
     * the table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
