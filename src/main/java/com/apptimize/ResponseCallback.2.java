package com.apptimize;

public interface ResponseCallback {
    public void onStart();

    public void onText(String str);

    public void onBytes(byte[] bytes);

    public void onStatus(int code, String reason);

    public void onError(Exception ex);
}
