/*
 * Seed component holding fixed text: toJson writes the TEXT type tag and the text under the TEXT
 * key, and toString gives TEXT, a colon, then the text.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fixed text hashed into the seed.
 */
public class TextSeedComponent extends SeedComponent {
    private final String text;

    TextSeedComponent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put(TYPE, TEXT).put(TEXT, text);
    }

    @Override
    public String toString() {
        return TEXT + ":" + text;
    }
}
