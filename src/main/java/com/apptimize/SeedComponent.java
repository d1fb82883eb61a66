/*
 * Builds one seed part from JSON by its "type" field. "text" gives a TextSeedComponent holding the
 * "text" value, and "id" gives an IdSeedComponent. A missing type, or any other type, throws
 * JSONException, and for another type the message names it. Subclasses write themselves back
 * through toJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of a bucketing seed: fixed text or the user id.
 */
public abstract class SeedComponent {
    static final String TYPE = "type";
    static final String TEXT = "text";
    static final String ID = "id";

    public static SeedComponent fromJson(JSONObject o) throws JSONException {
        String type = o.getString(TYPE);
        if (TEXT.equals(type)) {
            return new TextSeedComponent(o.getString(TEXT));
        }
        if (ID.equals(type)) {
            return new IdSeedComponent();
        }
        throw new JSONException(SeedComponent.class.getSimpleName() + ": " + type);
    }

    public abstract JSONObject toJson() throws JSONException;
}
