/*
 * Reads and writes memo rows in the items table. Each public method builds a new
 * DatabaseOpenHelper, opens the database, runs its query or statement and closes the database
 * again, so no connection is held between calls. Rows are read by column position, which follows
 * the CREATE TABLE order: 0 id, 1 type, 2 name, 3 date, 4 time, 5 text, 6 file path, 7 runtime. A
 * voice row gets its runtime from the audio file's metadata when it is inserted.
 */
package com.meldara.dualmemo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class DatabaseOperations {

    private final Context context;

    public DatabaseOperations(Context c) {
        context = c;
    }

    /**
     * Returns the rows in the order the query yields them, and an empty table gives an empty list.
     * The type column decides whether the text or the voice constructor of Item is used.
     */
    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        int id, type;
        String name, date, time, text, path;
        int run;
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context);
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM items", null);
        Item item;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                item = null;
                id = cursor.getInt(0);
                type = cursor.getInt(1);
                name = cursor.getString(2);
                date = cursor.getString(3);
                time = cursor.getString(4);
                // Text rows leave url and runtime empty and voice rows leave item_text empty, so
                // each branch reads only its own columns.
                if (type == MainFragment.TYPE_TEXT) {
                    text = cursor.getString(5);

                    item = new Item(id, type, name, date, time, text);
                } else if (type == MainFragment.TYPE_VOICE) {
                    path = cursor.getString(6);
                    run = cursor.getInt(7);
                    item = new Item(id, type, name, date, time, path, run);
                }
                items.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return items;
    }

    /**
     * Returns the audio length in milliseconds, which the metadata gives as a decimal string that
     * is then parsed. A file with no duration entry yields null, and parseInt then throws
     * NumberFormatException.
     */
    private int getFileLength(String file) {
        Uri uri = Uri.parse(file);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, uri);
        String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
        }

        return Integer.parseInt(durationStr);
    }

    /**
     * Stores a voice memo under the id the caller supplies, with the date as abbreviated month and
     * day and the time as hour, minutes and AM/PM in the device locale. The runtime is measured
     * from the file, so the file must exist before this call.
     */
    public void insertVoiceItem(String name, Date d, int id, String file) {
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String date = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(d);
        String time = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(d);
        int runtime = getFileLength(file);
        String saveStatement = "INSERT INTO items (item_id, type, name, date, time, url, runtime) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?)";
        db.execSQL(saveStatement, new Object[]{id, MainFragment.TYPE_VOICE, name, date, time, file, runtime});
        db.close();
    }

    /**
     * Saves a text memo and returns the id it is stored under. Passing that id back on the next
     * save, with the same name, updates the same row instead of adding a new one.
     */
    public int insertTextItem(int id, String name, String currentName, String text, Date d) {
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String date = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(d);
        String time = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(d);
        String saveStatement;
        Object[] saveArgs;
        int item_id = id;
        // A new id or a changed name stores a new item, otherwise only the text is updated
        if (id == 0 || !name.equals(currentName)) {
            // The new id is the low 32 bits of the millisecond clock with the sign removed by
            // Math.abs; for example, a cast result of -5 gives id 5.
            item_id = Math.abs((int) System.currentTimeMillis());
            saveStatement = "INSERT INTO items (item_id, type, name, date, time, item_text) " +
                    "VALUES(?, ?, ?, ?, ?, ?)";
            saveArgs = new Object[]{item_id, MainFragment.TYPE_TEXT, name, date, time, text};
        } else {
            // An update changes only the text, so the row keeps the name, date and time from its
            // first save.
            saveStatement = "UPDATE items SET item_text = ? WHERE item_id = " + id;
            saveArgs = new Object[]{text};
        }
        db.execSQL(saveStatement, saveArgs);
        db.close();
        return item_id;
    }

    /**
     * Builds the Item with the voice constructor, so path and runtime come from columns 6 and 7
     * whatever the row's type. If no row has the id, the result is null.
     */
    public Item getItem(int item_id) {
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM items WHERE item_id =" + item_id, null);
        Item item = null;
        int id, type;
        String name, date, time, path;
        int run;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
            type = cursor.getInt(1);
            name = cursor.getString(2);
            date = cursor.getString(3);
            time = cursor.getString(4);
            path = cursor.getString(6);
            run = cursor.getInt(7);
            item = new Item(id, type, name, date, time, path, run);
        }
        cursor.close();
        db.close();

        return item;
    }

    /**
     * An id that matches no row deletes nothing.
     */
    public void deleteItem(int id) {
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String deleteStatement = "DELETE FROM items WHERE item_id =" + id;
        db.execSQL(deleteStatement);
        db.close();
    }
}
