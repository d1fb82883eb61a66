/*
 * Applies a caller-supplied edit to SharedPreferences: it fetches the preferences, lets the
 * modifier read them and stage changes on a fresh editor, then commits synchronously.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PreferencesWriteTask extends BaseTask {
  final PreferenceProvider store;
  final Context appContext;
  final PreferencesModifier modifier;

  PreferencesWriteTask(final PreferenceProvider store,
                       final Context appContext,
                       final PreferencesModifier modifier) {
    this.store = store;
    this.appContext = appContext;
    this.modifier = modifier;
  }

  @Override
  public void run() {
    final SharedPreferences prefs = store.getPrefsForReading(appContext);
    // commit writes to disk on this thread, so disk writes are permitted under StrictMode until
    // the finally restores the old policy; getPrefsForReading above runs before this relaxation.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      SharedPreferences.Editor editor = prefs.edit();
      modifier.modify(prefs, editor);
      editor.commit();
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }
}
