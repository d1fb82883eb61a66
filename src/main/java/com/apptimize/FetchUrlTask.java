package com.apptimize;

class FetchUrlTask extends BaseTask {
  final UrlFetcher outer;

  FetchUrlTask(UrlFetcher outer) {
    this.outer = outer;
  }

  @Override public void run() {
    outer.owner.root.listener.fetch(outer.url, new ResponseCallback(this));
  }
}
