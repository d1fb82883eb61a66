package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks where the user id bytes are hashed into the seed.
 */
public class IdSeedComponent extends SeedComponent {
    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put(TYPE, ID);
    }

    @Override
    public String toString() {
        return ID;
    }
}
