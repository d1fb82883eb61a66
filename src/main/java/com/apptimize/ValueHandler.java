package com.apptimize;

import org.json.JSONException;

/** Handles the config values of one type (see ImageCache's URI handlers). */
interface ValueHandler<S> {
    Class<S> getType();

    void handle(S value) throws JSONException, LoadException;
}
