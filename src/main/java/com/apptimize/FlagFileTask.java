/*
 * Moves a flag file's contents into the shared AtomicReference and deletes the file, then
 * recreates it empty when reset is true. Disk access is temporarily allowed under StrictMode, and
 * the finally block restores the previous thread policy even if reading or deleting throws.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

final class FlagFileTask extends BaseTask {
  /**
   * Index 0 is logged after an existing file is read and deleted, index 1 after a new file is
   * created.
   */
  private static final String[] messages = { decode(""), decode("") };

  /**
   * Receives a TimedValue holding the file's last-modified date and contents, and is left
   * unchanged when no file exists.
   */
  final AtomicReference fileFlagInfo;
  final Context ctx;
  final String filename;
  final boolean reset;

  FlagFileTask(Context ctx, String filename, AtomicReference fileFlagInfo, boolean reset) {
    this.ctx = ctx;
    this.filename = filename;
    this.fileFlagInfo = fileFlagInfo;
    this.reset = reset;
  }

  // XORs each character with a five-value rotating key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 85;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 57;
          break;
        case 3:
          key = 69;
          break;
        default:
          key = 64;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override public void run() {
    // Permits disk reads and writes on this thread and returns the prior policy for the finally
    // block.
    StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();
    try {
      File file = StorageUtils.getFile(ctx, filename);
      // Read and remove existing file
      if (file.exists()) {
        String contents = Bootstrapper.readFile(file);
        Date lastModified = new Date(file.lastModified());
        fileFlagInfo.set(new TimedValue(lastModified, contents, null));
        file.delete();
        Logger.info(StorageUtils.TAG, messages[0] + file.getAbsolutePath());
      }

      // Create reset flag file
      if (reset) {
        try {
          // Creates an empty file; any failure is swallowed so the task still ends normally.
          file.createNewFile();
          Logger.info(StorageUtils.TAG, messages[1] + file.getAbsolutePath());
        }
        catch (Exception e) {
          // Ignored
        }
      }
    }
    finally {
      StrictMode.setThreadPolicy(originalThreadPolicy);
    }
  }
}
