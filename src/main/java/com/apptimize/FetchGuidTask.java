/*
 * Hands a FetchRequestTask that wraps this task to ExecutorFactory.submit under the GuidFetcher
 * log tag, so the GUID request runs as its own submitted task. That wrapped task later reads this
 * task's fetcher, apiClient and guid.
 */
package com.apptimize;

class FetchGuidTask extends BaseTask {
  private static final String tag = decode("");

  final GuidFetcher fetcher;
  final ApiClient apiClient;
  final String guid;

  FetchGuidTask(GuidFetcher fetcher, ApiClient apiClient, String guid) {
    this.fetcher = fetcher;
    this.apiClient = apiClient;
    this.guid = guid;
  }

  // XORs each character with a five-value rotating key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index i uses key i % 5, so index 5 reuses the first key.
      switch (i % 5) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 60;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 52;
          break;
        default:
          key = 22;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override public void run() {
    ExecutorFactory.submit(GuidFetcher.logTag, new FetchRequestTask(this), tag);
  }
}
