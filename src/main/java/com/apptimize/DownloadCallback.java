/*
 * Receives the stages of one download: start, text or byte body, status and error.
 */
package com.apptimize;

public interface DownloadCallback {
    public void onStart();

    public void onText(String str);

    public void onBytes(byte[] bytes);

    public void onStatus(int code, String reason);

    public void onError(Exception ex);
}
