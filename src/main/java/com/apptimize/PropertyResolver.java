package com.apptimize;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

/** Finds the view properties that apply to a view. */
public interface PropertyResolver {
    /** The property named {@code key} for this view, or null; the same instance on each call. */
    ViewProperty<?, ?, ?> resolve(View view, String key);

    /** One object per property of the view, with its name and current value. */
    JSONArray describeProperties(View view) throws JSONException;
}
