/*
 * Parses text as a JSON array, throwing JSONException when it is not one.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

class JsonArrayProvider implements StringParser<JSONArray> {
    @Override
    public JSONArray parse(String data) throws JSONException {
        return new JSONArray(data);
    }
}
