/*
 * Contract for a flushable, clearable store of JSON entries looked up by recipe id.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonStore {

    int size();

    String lookup(String recipeId);

    List<JSONObject> getEntries();

    JSONObject toJson();

    void clear();

    void flush();
}
