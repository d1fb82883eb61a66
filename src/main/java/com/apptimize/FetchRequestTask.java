/*
 * Logs a fixed message followed by the fetcher's app id, then asks the API client to request a
 * GUID for that app id and the stored guid, with the result going to a GuidCallback built around
 * this task.
 */
package com.apptimize;

class FetchRequestTask extends BaseTask {
  private static final String message = decode("");

  final FetchGuidTask task;

  FetchRequestTask(FetchGuidTask task) {
    this.task = task;
  }

  // XORs each character with a five-value rotating key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 15;
          break;
        case 1:
          key = 2;
          break;
        case 2:
          key = 65;
          break;
        case 3:
          key = 55;
          break;
        default:
          key = 81;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override public void run() {
    // Every input comes from the FetchGuidTask passed to the constructor.
    Logger.log(GuidFetcher.logTag, message + task.fetcher.appId);
    task.apiClient.requestGuid(task.fetcher.appId, task.guid, new GuidCallback(this));
  }
}
