package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Hands a fetched config, its connection and the URLs' hash to the response handling.
 */
class UrlCallback implements ApiClient.Callback {
    final UrlRequestTask task;

    UrlCallback(UrlRequestTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection connection) {
        new ResponseHandlerTask(task.apiClient.responseHandler, response, connection, task.urlsHash).run();
    }

    @Override
    public void onError(Exception e) {
        Logger.error(ApiResponseHandler.TAG, "Config request failed", e);
        ApiResponseHandler.onFetchFailed();
    }
}
