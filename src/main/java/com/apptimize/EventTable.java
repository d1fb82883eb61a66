/*
 * Wraps one open transaction on the records table. The constructor begins it, add, getEntries,
 * remove and size run inside it, and flush() marks it successful and ends it. A table that is
 * never flushed leaves the transaction open.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored-records table, one JSON record per row. All calls between opening
 * and flush() run in one transaction; flush() commits it.
 */
class EventTable {
    static final String TABLE = "events";
    static final String COLUMN_ID = "id";
    static final String COLUMN_BODY = "body";

    private static final String TAG = EventTable.class.getSimpleName();

    private final SQLiteDatabase db;

    EventTable(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    void add(JSONObject entry) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BODY, entry.toString());
        db.insert(TABLE, null, values);
    }

    List<JSONObject> getEntries() {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        // Rows come back in id order, which is insertion order; a body that no longer parses is
        // logged and skipped.
        Cursor cursor = db.query(TABLE, new String[] { COLUMN_BODY }, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                try {
                    entries.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    Logger.error(TAG, "Dropping unreadable record", e);
                }
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /** Deletes one stored row (the oldest) with the body of each entry. */
    void remove(List<?> entries) {
        for (Object entry : entries) {
            // Only the lowest-id matching row is deleted per entry, so duplicates go one at a
            // time: two equal entries delete the two oldest rows with that body.
            db.execSQL("DELETE FROM " + TABLE + " WHERE " + COLUMN_ID + " = (SELECT MIN(" + COLUMN_ID + ") FROM "
                    + TABLE + " WHERE " + COLUMN_BODY + " = ?)", new Object[] { entry.toString() });
        }
    }

    int size() {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE);
    }

    void flush() {
        try {
            db.setTransactionSuccessful();
        } finally {
            // Ending in finally closes the transaction even if marking it successful throws.
            db.endTransaction();
        }
    }
}
