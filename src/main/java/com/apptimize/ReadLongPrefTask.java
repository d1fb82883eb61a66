/*
 * Reads one long preference into an AtomicReference, storing defValue when the key is absent, so
 * another thread can pick up the result once the task has run.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadLongPrefTask extends BaseTask {
  final PreferenceProvider store;
  final AtomicReference value;
  final Context appContext;
  final String key;
  final long defValue;

  ReadLongPrefTask(final PreferenceProvider store, final AtomicReference value,
                   final Context appContext, final String key, final long defValue) {
    this.store = store;
    this.value = value;
    this.appContext = appContext;
    this.key = key;
    this.defValue = defValue;
  }

  @Override
  public void run() {
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
    try {
      SharedPreferences reader = store.getPrefsForReading(appContext);
      // getLong throws ClassCastException if the key holds a value of another type, and the
      // finally still restores the StrictMode policy; the long is boxed before being set.
      value.set(reader.getLong(key, defValue));
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }
}
