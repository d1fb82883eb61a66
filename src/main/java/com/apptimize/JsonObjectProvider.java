/*
 * Parses text as a JSON object, throwing JSONException when it is not one.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonObjectProvider implements StringParser<JSONObject> {
    @Override
    public JSONObject parse(String data) throws JSONException {
        return new JSONObject(data);
    }
}
