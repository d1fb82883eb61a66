/*
 * Processes a fetched JSON response. An installed callback sees it first and may claim it, which
 * ends the fetch with onFetchFinished(false). Otherwise the response is parsed into an
 * ExperimentConfig, a header is read from the connection, and the config is enrolled through the
 * sync manager with a ResponseCallbackTask. JSON or API failures are logged and end the fetch
 * through onFetchFailed.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHandlerTask extends BaseTask {
  final ApiResponseHandler handler;
  final JSONObject response;
  final HttpURLConnection connection;
  final String urlsHash;

  ResponseHandlerTask(final ApiResponseHandler handler, final JSONObject response,
                      final HttpURLConnection connection, final String urlsHash) {
    this.handler = handler;
    this.response = response;
    this.connection = connection;
    this.urlsHash = urlsHash;
  }

  @Override
  public void run() {
    try {
      if (handler.callback != null) {
        handler.callback.onResponse(response);
        // isHandled is checked after onResponse, so the callback decides having seen this
        // response; returning early skips parsing and enrollment.
        if (handler.callback.isHandled()) {
          ApiResponseHandler.onFetchFinished(false);
          return;
        }
      }
      ExperimentConfig config = ExperimentConfig.fromJson2(response, handler.configSource);
      // The header is read only after parsing succeeds, so a parse failure never queries the
      // connection.
      String headerValue = connection.getHeaderField(strings[1]);
      // This method does not report success itself; that is left to the ResponseCallbackTask
      // handed to enroll.
      handler.syncManager.enroll(config, urlsHash, headerValue, new ResponseCallbackTask(this));
    } catch (JSONException e) {
      Logger.error(ApiResponseHandler.TAG, strings[0], e);
      ApiResponseHandler.onFetchFailed();
    } catch (ApiException e) {
      Logger.error(ApiResponseHandler.TAG, strings[2], e);
      ApiResponseHandler.onFetchFailed();
    }
  }

  private static final String[] strings;

  static {
    // strings[0] and strings[2] are the log messages for JSONException and ApiException, and
    // strings[1] is the header name; each character is XORed with the key for its index modulo 5.
    String[] encoded = {"", "", ""};
    String[] decoded = new String[3];
    // Decodes the obfuscated string constants.
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int i = 0;
      while (i < chars.length) {
        int key;
        switch (i % 5) {
          case 0:
            key = 71;
            break;
          case 1:
            key = 29;
            break;
          case 2:
            key = 92;
            break;
          case 3:
            key = 87;
            break;
          default:
            key = 95;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
        i++;
      }
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
  }
}
