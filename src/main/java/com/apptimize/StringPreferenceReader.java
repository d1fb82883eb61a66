/*
 * Reads one string preference on the thread that runs this task and stores it in a shared
 * AtomicReference, which the caller reads once the task has run.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class StringPreferenceReader extends BaseTask {
    final String key;
    final Context appContext;
    final String defValue;
    final PreferenceProvider provider;
    final AtomicReference value;

    StringPreferenceReader(PreferenceProvider preferenceProvider, AtomicReference value, Context applicationContext, String key, String defaultValue) {
        super();
        this.provider = preferenceProvider;
        this.value = value;
        this.appContext = applicationContext;
        this.key = key;
        this.defValue = defaultValue;
    }

    @Override
    public void run() {
        // allowThreadDiskWrites lifts the StrictMode disk-read check as well as the write check,
        // and finally restores the earlier policy even if the read throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // defValue is passed to getString as the fallback.
            value.set(provider.getPrefsForReading(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
