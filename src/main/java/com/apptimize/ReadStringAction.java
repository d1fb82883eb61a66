/*
 * Preference action that only reads: it stores the string under a key from ApptimizeUtils' string
 * table into the given reference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the SDK's stored string from the preferences. */
class ReadStringAction implements PreferencesModifier {
    private final AtomicReference<String> out;

    ReadStringAction(AtomicReference<String> out) {
        this.out = out;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // A missing key leaves null in the reference; the editor is not touched, so its commit
        // writes no changes.
        out.set(prefs.getString(ApptimizeUtils.lookupStrings[39], null));
    }
}
