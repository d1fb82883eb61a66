/*
 * Report record with only the common fields: create returns a builder tagged REPORT_REQUEST, and
 * putFields adds nothing of its own.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Report record; carries the common fields only.
 */
class ReportRequest extends Debug {
    static BaseReportBuilder<?> create() {
        return new ReportRequestBuilder(RecordType.REPORT_REQUEST);
    }

    protected ReportRequest(BaseReportBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void putFields(JSONObject object) {
    }
}
