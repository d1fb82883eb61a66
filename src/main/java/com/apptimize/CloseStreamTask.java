/*
 * Closes the owner's socket under the owner's lock and then clears the reference, so a later run
 * finds null and skips the close. An IOException or RuntimeException is logged with one of two
 * fixed messages and passed to the owner's failure callback.
 */
package com.apptimize;

import java.io.IOException;

class CloseStreamTask extends BaseTask {
  /**
   * Index 0 is logged for I/O failures and index 1 for runtime failures.
   */
  private static final String[] messages = { decode(""), decode("") };

  final SocketConnection owner;

  CloseStreamTask(SocketConnection owner) {
    this.owner = owner;
  }

  // XORs each character with a five-value rotating key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Character i takes the key for i % 5, so index 7 uses the third key.
      switch (i % 5) {
        case 0:
          key = 32;
          break;
        case 1:
          key = 59;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 1;
          break;
        default:
          key = 48;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override public void run() {
    try {
      synchronized (owner.lock) {
        if (owner.socket != null) {
          owner.socket.close();
          // Nulling happens only after close returns, so a close that throws leaves the socket
          // reference set.
          owner.socket = null;
        }
      }
    } catch (IOException e) {
      Logger.error(SocketConnection.TAG, messages[0], e);
      owner.options.onFailure(e);
    } catch (RuntimeException e) {
      Logger.error(SocketConnection.TAG, messages[1], e);
      owner.options.onFailure(e);
    }
  }
}
