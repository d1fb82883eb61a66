/*
 * Stores one version number taken from a config builder and writes it as its only field when Debug
 * calls putFields. It overrides putCommonFields with an empty body, so the base implementation of
 * that method does not run for this record.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ValueRecord extends Debug {
    private int version;

    public static BaseConfigBuilder<?> create() {
        return new ConfigRequestBuilder(RecordType.VALUE_RECORD);
    }

    protected ValueRecord(BaseConfigBuilder<?> builder) {
        super(builder);
        // The version is read once at construction.
        this.version = BaseConfigBuilder.versionOf(builder);
    }

    @Override // com.apptimize.Debug
    protected void putFields(JSONObject envelope) throws JSONException {
        envelope.put("", this.version);
    }

    @Override // com.apptimize.Debug
    protected void putCommonFields(JSONObject envelope) {
    }
}
