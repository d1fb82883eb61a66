/*
 * Requests the listed URLs through the API client, logging each URL at verbose level first and
 * attaching a UrlCallback that refers back to this task, which carries the URL hash.
 */
package com.apptimize;

import java.util.List;

final class UrlRequestTask extends BaseTask {
  final List urls;
  final ApiClient apiClient;
  final String urlsHash;

  UrlRequestTask(final List urls, final ApiClient apiClient, final String urlsHash) {
    this.urls = urls;
    this.apiClient = apiClient;
    this.urlsHash = urlsHash;
  }

  @Override
  public void run() {
    int mode = Constants.mode;
    for(Object obj : urls) {
      // Elements must be Strings; any other type throws ClassCastException before that URL is
      // requested.
      String url = (String) obj;
      Logger.verbose(ApiResponseHandler.TAG, logPrefix + url);
      apiClient.request(url, "", new UrlCallback(this));
      // A nonzero Constants.mode stops the loop after the first URL.
      if (mode != 0) {
        break;
      }
    }
  }

  private static final String logPrefix;

  static {
    // Decodes the obfuscated string constant.
    char[] chars = "".toCharArray();
    int i = 0;
    // Character i is XORed with the key for i % 5, so index 6 uses the case-1 key.
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 5;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 4;
          break;
        case 3:
          key = 53;
          break;
        default:
          key = 120;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    logPrefix = new String(chars).intern();
  }

}
