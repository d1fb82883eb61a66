package com.apptimize;

/** Receives the server's reply to a GUID request and hands the GUID to its fetcher. */
class GuidCallback {
  final FetchRequestTask task;

  GuidCallback(FetchRequestTask task) {
    this.task = task;
  }

  void onResult(String guid) {
    task.task.fetcher.onGuid(guid);
  }

  void onError(Exception e) {
    Logger.warn(GuidFetcher.logTag, "guid request failed for " + task.task.fetcher.appId, e);
  }
}
