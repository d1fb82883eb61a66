package com.apptimize;

import org.json.JSONObject;

// Keys of tests and variables, and the parse of a stored test value.
public class Constants {
    public static int loopFlag;
    public static int loopGuard;
    public static int mode;

    private static final String SEPARATOR = ".";

    public static Object parse(JSONObject json, ConfigSource source) {
        return TestValue.fromJson(json);
    }

    // Joins the parts that are present: prefix, optional middle part, name.
    public static String buildKey(String prefix, String middle, String name) {
        StringBuilder key = new StringBuilder();
        if (prefix != null) {
            key.append(prefix).append(SEPARATOR);
        }
        if (middle != null) {
            key.append(middle).append(SEPARATOR);
        }
        return key.append(name).toString();
    }

    public static String buildQualifiedName(String type, String nestedType, String name) {
        return buildKey(type, nestedType, name);
    }

    // The key as shown in log lines.
    public static String displayKey(String key) {
        return "'" + key + "'";
    }
}
