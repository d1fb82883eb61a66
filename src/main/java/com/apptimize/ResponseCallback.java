package com.apptimize;

import org.json.JSONObject;

/**
 * This interface is used to listen for a response callback
 */
public interface ResponseCallback
{
    /**
     * Called when the request starts
     */
    void onStart();

    /**
     * Called with the response of the request
     * @param res The response from the request
     */
    void onResult(JSONObject res);

    /**
     * Called when the request completes
      */
    void onFinish();
}
