/*
 * Map-shaped payload for a checksum-mismatch event: it copies the method name, the process name,
 * and the received and local checksums from the reporter's task into fixed keys.
 */
package com.apptimize;

import java.util.HashMap;

/** Payload of a CHECKSUM_MISMATCH event. */
class MismatchReportTask extends HashMap<String, Object> {
  final ChecksumMismatchReporter reporter;

  MismatchReportTask(ChecksumMismatchReporter reporter, String processName) {
    this.reporter = reporter;
    put("method", reporter.task.name);
    put("process", processName);
    put("sentChecksum", reporter.task.msgChecksum);
    put("localChecksum", reporter.task.myChecksum);
  }
}
