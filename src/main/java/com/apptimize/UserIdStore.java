package com.apptimize;

import android.content.Context;

/** Keeps the customer user id in the SDK's preferences. */
final class UserIdStore {
    private static final String KEY = UserIdStore.class.getSimpleName();

    private UserIdStore() {
    }

    /** The saved id, or null. */
    static String load(Context context) {
        return PreferenceProvider.getInstance().getString(context, KEY, null);
    }

    /** Saves the id; null clears it. */
    static void save(Context context, final String userId) {
        PreferenceProvider.getInstance().execute(context, (prefs, editor) -> {
            if (userId == null) {
                editor.remove(KEY);
            } else {
                editor.putString(KEY, userId);
            }
        });
    }
}
