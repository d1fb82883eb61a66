package com.apptimize;

/**
 * One URL to download with the client and the callback that receives it.
 */
class UrlFetcher {
    final String url;
    final ApiClient listener;
    final DownloadCallback callback;

    UrlFetcher(String url, ApiClient listener, DownloadCallback callback) {
        this.url = url;
        this.listener = listener;
        this.callback = callback;
    }
}
