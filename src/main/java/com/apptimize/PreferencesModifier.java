package com.apptimize;

import android.content.SharedPreferences;

/** An edit of the SDK's shared preferences; the editor is committed afterwards. */
public interface PreferencesModifier {
    void modify(SharedPreferences prefs, SharedPreferences.Editor editor);
}
