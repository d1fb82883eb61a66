package com.apptimize;

/**
 * One URL to download with the client and the callback that receives it.
 */
class UrlFetcher {
    final String url;
    final ApiClient apiClient;
    final DownloadCallback callback;

    UrlFetcher(String url, ApiClient apiClient, DownloadCallback callback) {
        this.url = url;
        this.apiClient = apiClient;
        this.callback = callback;
    }
}
