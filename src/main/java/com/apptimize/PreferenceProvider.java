package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Strict-mode-safe access to the SDK's shared preferences. Every read and write runs as a task
 * that allows disk access for its duration, and completes before the call returns.
 */
public final class PreferenceProvider {
    private static final String PREFS_NAME = PreferenceProvider.class.getName();
    private static final PreferenceProvider instance = new PreferenceProvider();

    private PreferenceProvider() {
    }

    public static PreferenceProvider getInstance() {
        return instance;
    }

    /** Loads the preferences file once, so later reads find it in memory. */
    public void init(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            getPrefsForReading(context.getApplicationContext()).getAll();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    SharedPreferences getPrefsForReading(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defaultValue) {
        AtomicReference<Object> value = new AtomicReference<>();
        new StringPreferenceReader(this, value, context.getApplicationContext(), key, defaultValue).run();
        return (String) value.get();
    }

    public void putString(Context context, final String key, final String value) {
        execute(context, (prefs, editor) -> editor.putString(key, value));
    }

    /** Runs the modifier on the preferences and commits its edits. */
    public void execute(Context context, PreferencesModifier modifier) {
        new PreferencesWriteTask(this, context.getApplicationContext(), modifier).run();
    }
}
