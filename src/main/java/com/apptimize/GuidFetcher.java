package com.apptimize;

/** Fetches a GUID for an app id from the back-end (on the calling thread: ExecutorFactory.submit runs inline). */
class GuidFetcher {
  static final String logTag = GuidFetcher.class.getSimpleName();

  final String appId;
  private final ApiClient apiClient;
  private String guid;

  GuidFetcher(String appId, ApiClient apiClient) {
    this.appId = appId;
    this.apiClient = apiClient;
  }

  /** Asks the server for the GUID of appId; {@code knownGuid} is the one held so far (may be null). */
  void fetch(String knownGuid) {
    new FetchGuidTask(this, apiClient, knownGuid).run();
  }

  synchronized void onGuid(String guid) {
    this.guid = guid;
  }

  synchronized String getGuid() {
    return guid;
  }
}
