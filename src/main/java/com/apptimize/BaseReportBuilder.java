/*
 * Builds a ReportRequest from the shared builder settings, leaving the self type open for concrete
 * report builders.
 */
package com.apptimize;

public abstract class BaseReportBuilder<T extends BaseReportBuilder<T>> extends AbstractRequestBuilder<T, ReportRequest> {
    public BaseReportBuilder(Client client) {
        super(client);
    }
    @Override
    public ReportRequest build() {
        return new ReportRequest(this);
    }

}
