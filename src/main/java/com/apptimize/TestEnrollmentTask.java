/*
 * Logs a fixed debug message, then passes the stored test info to onEnrolledInTest on the one
 * listener given at construction.
 */
package com.apptimize;

class TestEnrollmentTask extends BaseTask {
  private static final String tag = decode("");

  /**
   * A null listener makes run throw NullPointerException after the log line.
   */
  final Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy;
  final ApptimizeTestInfo testInfo;
  final ExperimentManager manager;

  TestEnrollmentTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListenerCopy, ApptimizeTestInfo testInfo) {
    this.manager = manager;
    this.onTestEnrollmentChangedListenerCopy = onTestEnrollmentChangedListenerCopy;
    this.testInfo = testInfo;
  }

  // XORs each character with a five-value rotating key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Character i is XORed with the key for i % 5; XOR is its own inverse, so decoding the
      // output again restores the input.
      switch (i % 5) {
        case 0:
          key = 3;
          break;
        case 1:
          key = 106;
          break;
        case 2:
          key = 89;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 35;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override public void run() {
    DebugLog.log(tag);
    onTestEnrollmentChangedListenerCopy.onEnrolledInTest(testInfo);
  }
}
