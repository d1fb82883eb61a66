/*
 * Logs a fixed debug message, then calls onExperimentsProcessed on each listener in the list it
 * was given, in list order, on whichever thread runs the task.
 */
package com.apptimize;

import java.util.List;

class ExperimentsProcessedTask extends BaseTask {
  private static final String tag = decode("");

  /**
   * Held as a raw List and cast in run, so an element that is not an
   * OnExperimentsProcessedListener throws ClassCastException during the loop.
   */
  final List onExperimentsProcessedListenersCopy;
  final ExperimentManager manager;

  ExperimentsProcessedTask(ExperimentManager manager, List onExperimentsProcessedListenersCopy) {
    this.manager = manager;
    this.onExperimentsProcessedListenersCopy = onExperimentsProcessedListenersCopy;
  }

  // XORs each character with a five-value rotating key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Position i selects key i % 5, so the key cycle restarts every five characters.
      switch (i % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 61;
          break;
        case 2:
          key = 8;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 119;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal results share one object.
    return new String(chars).intern();
  }

  @Override public void run() {
    DebugLog.log(tag);
    for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>) onExperimentsProcessedListenersCopy) {
      listener.onExperimentsProcessed();
    }
  }
}
