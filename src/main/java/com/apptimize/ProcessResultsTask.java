/*
 * Applies one set of config results to the sync manager, then runs the completion callback. All
 * eight constructor arguments are stored unchanged: the spec, results callback, config event,
 * forced variants, hotfix flag and evaluation scope go to applyResult in run.
 */
package com.apptimize;

import java.util.Set;

class ProcessResultsTask extends BaseTask {
  private static final String tag = decode("");

  final ConfigSyncManager manager;
  final ExperimentSpec metaData;
  final Callback resultsV3;
  final ConfigEvent metaMetaData;
  /**
   * This raw Set goes straight to applyResult, so that method's signature fixes its element type.
   */
  final Set variantsForced;
  final boolean variantsForcedShowHotfixes;
  final EvalScope filterState;
  final BaseTask completionCallback;

  ProcessResultsTask(ConfigSyncManager manager, ExperimentSpec metaData, Callback
      resultsV3, ConfigEvent metaMetaData, Set variantsForced, boolean
      variantsForcedShowHotfixes, EvalScope filterState, BaseTask completionCallback) {
    this.manager = manager;
    this.metaData = metaData;
    this.resultsV3 = resultsV3;
    this.metaMetaData = metaMetaData;
    this.variantsForced = variantsForced;
    this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
    this.filterState = filterState;
    this.completionCallback = completionCallback;
  }

  // XORs each character with a five-value rotating key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key for character i is picked by i % 5.
      switch (i % 5) {
        case 0:
          key = 73;
          break;
        case 1:
          key = 83;
          break;
        case 2:
          key = 115;
          break;
        case 3:
          key = 8;
          break;
        default:
          key = 49;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }

  @Override public void run() {
    Logger.log(ConfigSyncManager.logTag, tag);
    manager.applyResult(metaData, resultsV3, metaMetaData, variantsForced, variantsForcedShowHotfixes, filterState);
    // Runs only after applyResult returns; if applyResult throws, this callback is skipped.
    completionCallback.run();
  }
}
