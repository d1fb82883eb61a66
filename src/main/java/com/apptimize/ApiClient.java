package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client to the SDK back-end (HttpURLConnection): fetches the config
 * JSON, asks for a GUID, downloads a URL.
 */
class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();
    private static final int TIMEOUT_MS = 30000;

    /** Receives one JSON answer of the back-end. */
    interface Callback {
        void onResponse(JSONObject response, HttpURLConnection connection);

        void onError(Exception e);
    }

    /** Handles config responses (UrlCallback); may be null for a GUID-only client. */
    final ApiResponseHandler responseHandler;
    private final String guidUrl;

    ApiClient(ApiResponseHandler responseHandler, String guidUrl) {
        this.responseHandler = responseHandler;
        this.guidUrl = guidUrl;
    }

    /** Requests url: a GET when body is empty, else a POST of body (JSON). */
    void request(String url, String body, UrlCallback callback) {
        send(url, body, callback);
    }

    /** Asks the back-end for the GUID of the app; posts {appId, guid}, answers the "guid" of the reply. */
    void requestGuid(String appId, String guid, final GuidCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("appId", appId);
            body.put("guid", guid);
            send(guidUrl, body.toString(), new Callback() {
                @Override
                public void onResponse(JSONObject response, HttpURLConnection connection) {
                    callback.onResult(response.optString("guid", null));
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    /** Downloads url, reporting start, status, body bytes or the error. */
    void fetch(String url, DownloadCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, null);
            callback.onStart();
            int code = connection.getResponseCode();
            callback.onStatus(code, connection.getResponseMessage());
            if (code >= 200 && code < 300) {
                callback.onBytes(Bootstrapper.readAll(connection.getInputStream()));
            }
        } catch (IOException | RuntimeException e) {
            callback.onError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(String url, String body, Callback callback) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, body);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            String text = new String(Bootstrapper.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            callback.onResponse(new JSONObject(text), connection);
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.warn(TAG, "Request failed: " + url, e);
            callback.onError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        if (body != null && !body.isEmpty()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            } catch (IOException | RuntimeException e) {
                connection.disconnect(); // the caller gets no connection to end
                throw e;
            }
        }
        return connection;
    }
}
