/*
 * Public concrete report builder that fixes the BaseReportBuilder self type to itself.
 */
package com.apptimize;

public class ReportRequestBuilder extends BaseReportBuilder<ReportRequestBuilder> {
	protected ReportRequestBuilder(Client client) {
		super(client);
	}

	@Override
	public ReportRequestBuilder self() {
		return this;
	}
}
