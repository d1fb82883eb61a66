/*
 * Writes one debug line under the sync manager's log tag, then hands control to the completion
 * callback; the logged text is built once, when the class is first initialized.
 */
package com.apptimize;

class CompletionLogTask extends BaseTask {
  final BaseTask completionCallback;
  final ConfigSyncManager syncManager;

  CompletionLogTask(final ConfigSyncManager syncManager, final BaseTask completionCallback) {
    this.syncManager = syncManager;
    this.completionCallback = completionCallback;
  }

  @Override
  public void run() {
    Logger.debug(ConfigSyncManager.logTag, message);
    completionCallback.run();
  }

  private static final String message;

  static {
    // Decodes the obfuscated string constant.
    char[] chars = "".toCharArray();
    int i = 0;
    // Character i is XORed with the key for i % 5, so index 7 uses the case-2 key and index 10
    // wraps back to the case-0 key.
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 113;
          break;
        case 1:
          key = 94;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 91;
          break;
        default:
          key = 95;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    message = new String(chars).intern();
  }

}
