package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

// Settings block of a config bundle; the evaluation settings read its URL templates.
public class Settings {
    private static final String KEY_URL_TEMPLATES = "urlTemplates";

    // Settings used when an evaluation has none of its own.
    static final Settings evaluationMode = new Settings(new JSONObject());

    private final JSONObject json;

    private Settings(JSONObject json) {
        this.json = json;
    }

    public static Settings fromJson(JSONObject json) {
        return new Settings(json == null ? new JSONObject() : json);
    }

    public JSONObject toJson() {
        return json;
    }

    // Attribute URL templates by attribute group.
    public Map<String, Object> urlTemplates() {
        JSONObject templates = json.optJSONObject(KEY_URL_TEMPLATES);
        return JsonUtil.toStringMap(templates == null ? new JSONObject() : templates);
    }
}
