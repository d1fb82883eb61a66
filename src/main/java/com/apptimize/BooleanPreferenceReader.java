/*
 * Reads one boolean preference on the thread that runs this task and hands the result back through
 * a shared AtomicReference, which the caller reads once the task has run.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPreferenceReader extends BaseTask {
    final String key;
    final Context appContext;
    final PreferenceProvider provider;
    final boolean defValue;
    /**
     * Receives the autoboxed result; it stays untouched if the read throws.
     */
    final AtomicReference value;

    BooleanPreferenceReader(PreferenceProvider preferenceProvider, AtomicReference value, Context applicationContext, String key, boolean defaultValue) {
        super();
        this.provider = preferenceProvider;
        this.value = value;
        this.appContext = applicationContext;
        this.key = key;
        this.defValue = defaultValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed only for this call, and finally restores the earlier policy even
        // if the read throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            value.set(provider.getPrefsForReading(appContext).getBoolean(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
