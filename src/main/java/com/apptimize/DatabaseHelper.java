package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's SQLite database of keyed values; opens itself on a worker as soon as it is made.
 * As EventSender it also holds the stored event records and the event writer service. */
public class DatabaseHelper extends SQLiteOpenHelper implements EventSender {
  static final String LOCK = DatabaseHelper.class.getSimpleName();
  static final String TABLE = "entries";
  static final String COLUMN_KEY = "key";
  static final String COLUMN_VALUE = "value";
  private static final int VERSION = 1;

  /** True while the worker opens the database. */
  volatile boolean opening;

  /** The event writer service started with the SDK (SdkCore.startServices). */
  QueueStrategy service;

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

  // The stored sync state (a Scope's JSON text), null when none.
  @Override
  public Object read() {
    return openReader().lookup(Scope.class.getName());
  }

  // Stored event records are written through the sink of a new write transaction.
  @Override
  public Connection getConnection() {
    return this::openWriter;
  }

  @Override
  public EventDao openDao() {
    return new EventDao(this);
  }

  @Override
  public QueueStrategy getService() {
    return service;
  }

  @Override
  public EventSender getDatabase() {
    return this;
  }

  @Override
  public JsonStore openReader() {
    return new Reader(getReadableDatabase());
  }

  @Override
  public EventSink openWriter() {
    return new Writer(getWritableDatabase());
  }

  /** The keyed values as read when opened; clear() and flush() drop this copy, never the stored rows. */
  private static final class Reader implements JsonStore {
    private final Map<String, String> values = new HashMap<>();

    Reader(SQLiteDatabase db) {
      Cursor cursor = db.query(TABLE, new String[] { COLUMN_KEY, COLUMN_VALUE }, null, null, null, null, null);
      try {
        while (cursor.moveToNext()) {
          values.put(cursor.getString(0), cursor.getString(1));
        }
      } finally {
        cursor.close();
      }
    }

    @Override
    public int size() {
      return values.size();
    }

    @Override
    public String lookup(String key) {
      return values.get(key);
    }

    @Override
    public List<JSONObject> getEntries() {
      return Collections.singletonList(toJson());
    }

    @Override
    public JSONObject toJson() {
      return new JSONObject(values);
    }

    @Override
    public void clear() {
      values.clear();
    }

    @Override
    public void flush() {
      values.clear();
    }
  }

  /** One write transaction: keyed values (put/remove) and event records (send); commit() or flush() ends it. */
  private final class Writer implements EventSink {
    private final SQLiteDatabase db;
    private boolean open = true;

    Writer(SQLiteDatabase db) {
      this.db = db;
      db.beginTransaction();
    }

    @Override
    public void send(List<Debug> events) {
      EventTable table = openDao().openTable();
      try {
        for (Debug event : events) {
          table.add(event.toJson());
        }
      } catch (JSONException e) {
        Logger.error(LOCK, "cannot store record", e);
      } finally {
        table.flush();
      }
    }

    @Override
    public void put(String key, String value) {
      ContentValues row = new ContentValues();
      row.put(COLUMN_KEY, key);
      row.put(COLUMN_VALUE, value);
      db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void remove(String key) {
      db.delete(TABLE, COLUMN_KEY + " = ?", new String[] { key });
    }

    @Override
    public void commit() {
      if (open) {
        db.setTransactionSuccessful();
      }
      close();
    }

    @Override
    public void flush() {
      commit();
    }

    @Override
    public void close() {
      if (open) {
        open = false;
        db.endTransaction();
      }
    }
  }
}
