/*
 * Keeps a list of registered entries, each pairing a string parser with a callback that names a
 * key and gets or sets a value, and moves those values between the callbacks and a key-value
 * database. load looks up the registered keys through a reader, clears and flushes it, then parses
 * the stored strings and applies them. save snapshots the values under the lock object, then puts
 * or removes keys on a writer and commits. saveDelayed and saveSoon schedule a timer built in the
 * constructor around a FlushOwnerTask, and close makes later load and save calls return at once.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistedValueRegistry {

  /**
   * Shared parsers for JSON objects, JSON arrays and longs, assigned in the static initializer and
   * usable as the parser argument of register.
   */
  public static StringParser<JSONObject> objectProvider;

  public static StringParser<JSONArray> arrayProvider;

  public static StringParser<Long> longProvider;

  private final String logTag =
          PersistedValueRegistry.class.getSimpleName();

  /**
   * Supplies the enabled state checked by save, remove and saveDelayed, the timer factory used in
   * the constructor, and the error reporter used in save.
   */
  private ConfigSource environment;

  /**
   * Registration order is the order load and save visit; duplicate keys are not rejected, so both
   * entries receive the same stored value in load, and in save the later entry overwrites the
   * earlier one in toSave.
   */
  private List<PreferenceEntry<?>> entries =
          new ArrayList<>();

  /**
   * Set by close and never cleared; once true, load and save return without touching storage.
   */
  private boolean closed =
          false;

  /**
   * save reads the values while synchronized on this object, and calls its onSaved after a
   * successful commit.
   */
  private final BitmapSource lock;

  private final EventSender storageProvider;

  /**
   * Built once per registry from the environment's timer factory around a FlushOwnerTask for this
   * registry; saveDelayed schedules it.
   */
  private final Scheduler saveScheduler;

  public PersistedValueRegistry(final BitmapSource lock,
                                final EventSender storageProvider,
                                final ConfigSource env) {
    this.lock = lock;
    this.storageProvider = storageProvider;
    this.environment = env;
    this.saveScheduler = env.getTimerFactory().create(new FlushOwnerTask(this));
  }

  public <T> void register(final StringParser<T> parser, final ValueCallback<T> callback) {
    // Entries are only ever appended; nothing in this class removes one.
    PreferenceEntry<T> entry = new PreferenceEntry<>();
    entry.parser = parser;
    entry.callback = callback;
    entries.add(entry);
  }

  public void load() {
    // When Flags.mode is nonzero, each loop below stops after its first entry.
    int mode = Flags.mode;
    if (closed) {
      return;
    }
    // Stored strings are collected first, so parsing and the callbacks run only after the reader
    // has been flushed and the StrictMode policy restored.
    Map<String, String> stringMap = new HashMap<>();
    // allowThreadDiskWrites returns the previous policy, which the finally block reinstates even
    // if opening or reading throws.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      JsonStore jsonStore =
              storageProvider
                      .getDatabase()
                      .openReader();
      try {
        for (PreferenceEntry<?> entry : entries) {
          // If lookup returns null, applyStoredValue skips parsing and hands null to setValue.
          String storedValue = jsonStore.lookup(entry.callback.getKey());
          stringMap.put(entry.callback.getKey(), storedValue);
          if (mode != 0) break;
        }
        // clear runs only once the lookup loop finishes without throwing, while flush in the
        // finally runs in either case.
        jsonStore.clear();
      } finally {
        jsonStore.flush();
      }
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
    for (PreferenceEntry<?> entry : entries) {
      applyStoredValue(stringMap.get(entry.callback.getKey()), entry);
      if (mode != 0) break;
    }
  }

  /**
   * A JSONException or NumberFormatException from the parse is logged with the key, and setValue
   * is then not called for that entry.
   */
  private <T> void applyStoredValue(final String storedValue, final PreferenceEntry<T> entry) {
    try {
      T value = null;
      if (storedValue != null) {
        value = entry.parser.parse(storedValue);
      }
      entry.callback.setValue(value);
    } catch (JSONException e) {
      Logger.warn(logTag, strings[1] + entry.callback.getKey(), e);
    } catch (NumberFormatException e) {
      Logger.warn(logTag, strings[2] + entry.callback.getKey(), e);
    }
  }

  final void save() {
    int mode = Flags.mode;
    if (closed) {
      return;
    }
    // A disabled environment skips the save entirely, whatever the current values are.
    if (!environment.getState().isEnabled()) {
      return;
    }
    // HashMap accepts null values, and a null here marks a key to be removed in the write step.
    Map<String, String> toSave = new HashMap<>();
    // Reading the values inside synchronized(lock) keeps the snapshot apart from other blocks on
    // the same monitor, while the disk write below runs after the lock is released.
    synchronized (lock) {
      for (PreferenceEntry<?> entry : entries) {
        try {
          // Deleted entries and null values both map to null and so are removed; a non-null value
          // is stored as its toString, for example a Long 1500 becomes the string "1500".
          if (!entry.callback.isDeleted()) {
            Object value = entry.callback.getValue();
            if (value == null) {
              toSave.put(entry.callback.getKey(), null);
            } else {
              toSave.put(entry.callback.getKey(), value.toString());
            }
          } else {
            toSave.put(entry.callback.getKey(), null);
          }
        } catch (JSONException e) {
          Logger.warn(logTag, strings[0] + entry.callback.getKey(), e);
          environment.getErrorReporter().post(EventType.STORAGE_ERROR, new ValueErrorMap(this, entry, e));
        }
        if (mode != 0) break;
      }
    }
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      EventSink writer =
              storageProvider
                      .getDatabase()
                      .openWriter();
      try {
        // HashMap iteration order is unspecified, so puts and removes happen in no fixed order
        // before the single commit.
        for (Map.Entry<String, String> entry : toSave.entrySet()) {
          if (entry.getValue() != null) {
            writer.put(entry.getKey(), entry.getValue());
          } else {
            writer.remove(entry.getKey());
          }
          if (mode != 0) break;
        }
        // onSaved is reached only after commit returns; if a put, remove or commit throws, close
        // still runs but onSaved does not.
        writer.commit();
        this.lock.onSaved();
      } finally {
        writer.close();
      }
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  /**
   * Removes one key and commits at once, independent of the registered entries; it returns early
   * when the environment is disabled but does not check closed.
   */
  public void remove(final String key) {
    if (!environment.getState().isEnabled()) {
      return;
    }
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      EventSink writer =
              storageProvider
                      .getDatabase()
                      .openWriter();
      try {
        writer.remove(key);
        writer.commit();
      } finally {
        writer.close();
      }
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  /**
   * atMillis is passed unchanged to the scheduler, and nothing is scheduled while the environment
   * is disabled.
   */
  public void saveDelayed(final long atMillis) {
    if (environment.getState().isEnabled()) {
      saveScheduler.schedule(atMillis);
    }
  }

  public void saveSoon() {
    // Goes through saveDelayed, so the same enabled check applies to the fixed value 2000.
    saveDelayed(2000L);
  }

  public void close() {
    closed = true;
  }

  private static final String[] strings;

  static {
    // strings[0] is logged when getValue fails in save, and strings[1] and strings[2] when parsing
    // throws JSONException or NumberFormatException in load; each character is XORed with the key
    // for its index modulo 5.
    String[] encoded = {"", "", ""};
    String[] decoded = new String[3];
    // Decodes the obfuscated string constants.
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int i = 0;
      while (i < chars.length) {
        int key;
        switch (i % 5) {
          case 0:
            key = 50;
            break;
          case 1:
            key = 96;
            break;
          case 2:
            key = 49;
            break;
          case 3:
            key = 58;
            break;
          default:
            key = 32;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
        i++;
      }
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
    // The shared parsers are created here, after the messages, when the class is first
    // initialized.
    objectProvider = new JsonObjectProvider();
    arrayProvider = new JsonArrayProvider();
    longProvider = new LongValueProvider();
  }
}
