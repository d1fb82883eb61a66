/*
 * Starts a fetch of the outer fetcher's url, delivering the result to its callback.
 */
package com.apptimize;

class FetchUrlTask extends BaseTask {
  final UrlFetcher outer;

  FetchUrlTask(UrlFetcher outer) {
    this.outer = outer;
  }

  @Override public void run() {
    outer.apiClient.fetch(outer.url, outer.callback);
  }
}
