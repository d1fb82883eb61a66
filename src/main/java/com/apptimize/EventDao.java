/*
 * openTable() gets the writable database and creates the records table if it is missing
 * (autoincrement id, non-null text body). It returns an EventTable whose open transaction its
 * flush() must end.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the stored-records table of the SDK's SQLite database.
 */
class EventDao {
    private final SQLiteOpenHelper helper;

    EventDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    EventTable openTable() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + EventTable.TABLE
                + " (" + EventTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EventTable.COLUMN_BODY + " TEXT NOT NULL)");
        return new EventTable(db);
    }
}
