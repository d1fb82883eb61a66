/*
 * Flushes one pending store entry. When the owner's settings report enabled, it calls
 * writeToDatabase and then updateActions with the builder and flusher; otherwise it passes the
 * same pair to the owner's sender under a fixed key. The key string is built once, when the class
 * is first initialized.
 */
package com.apptimize;

class EntryFlushTask extends BaseTask {
  final StoreWriter writer;
  final AbstractRequestBuilder entryToAddBuilder;
  final EntryFlusher entryStoreFlushing;

  EntryFlushTask(final StoreWriter writer, final AbstractRequestBuilder entryToAddBuilder,
                 final EntryFlusher entryStoreFlushing) {
    this.writer = writer;
    this.entryToAddBuilder = entryToAddBuilder;
    this.entryStoreFlushing = entryStoreFlushing;
  }

  @Override
  public void run() {
    if (writer.owner.settings.getState().isEnabled()) {
      writer.writeToDatabase();
      // updateActions runs only after writeToDatabase has returned, so it follows the database
      // write.
      writer.updateActions(this.entryToAddBuilder, this.entryStoreFlushing);
    } else {
      writer.owner.sender.invoke(storeKey, this.entryToAddBuilder, this.entryStoreFlushing);
    }
  }

  private static final String storeKey;

  static {
    // Decodes the obfuscated string constant.
    char[] chars = "".toCharArray();
    int i = 0;
    // Character i is XORed with the key for i % 5, so indexes 0, 5 and 10 all share the case-0
    // key.
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 17;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 110;
          break;
        case 3:
          key = 63;
          break;
        default:
          key = 106;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    storeKey = new String(chars).intern();
  }
}
