package com.apptimize;

/** A (parser, callback) pair registered in a PersistedValueRegistry. */
class PreferenceEntry<T> {
    StringParser<T> parser;
    ValueCallback<T> callback;
}
