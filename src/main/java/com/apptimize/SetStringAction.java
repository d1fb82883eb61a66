/*
 * Puts the stored string into the given editor under a key from the SDK's lookup table; it never
 * applies or commits the editor itself.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** Stores the SDK's string in the preferences. */
class SetStringAction implements PreferencesModifier {
    private final String value;

    SetStringAction(String value) {
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(ApptimizeUtils.lookupStrings[39], value);
    }
}
