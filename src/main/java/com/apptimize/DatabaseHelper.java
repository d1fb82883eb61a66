package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's SQLite database of keyed values; opens itself on a worker as soon as it is made. */
public class DatabaseHelper extends SQLiteOpenHelper {
  static final String LOCK = DatabaseHelper.class.getSimpleName();
  static final String TABLE = "entries";
  static final String COLUMN_KEY = "key";
  static final String COLUMN_VALUE = "value";
  private static final int VERSION = 1;

  /** True while the worker opens the database. */
  volatile boolean opening;

  public DatabaseHelper(Context context, String name) {
    super(context, name, null, VERSION);
    ExecutorHolder.workerExecutor.execute(new DatabaseWarmupTask(this));
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
        + COLUMN_VALUE + " TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    onCreate(db);
  }
}
