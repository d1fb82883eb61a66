/*
 * Reports a checksum mismatch recorded by ChecksumMismatchTask: it resolves the current process
 * name, logs the mismatch at debug level, then posts a CHECKSUM_MISMATCH event carrying a
 * MismatchReportTask to the handler's error reporter.
 */
package com.apptimize;

class ChecksumMismatchReporter extends BaseTask {
    final ChecksumMismatchTask task;
    private static final String logFormat;

    ChecksumMismatchReporter(ChecksumMismatchTask checksumMismatchTask) {
        super();
        task = checksumMismatchTask;
    }

    @Override
    public void run() {
        String str = ApptimizeUtils.getCurrentProcessName(task.handler.context);
        // The format takes four arguments in this order: the name, the process name, the message
        // checksum, then the local checksum.
        Logger.debug(MessageHandler.TAG, String.format(logFormat, task.name, str, task.msgChecksum, task.myChecksum));
        // The process name is looked up once and shared by the log line and the report.
        task.handler.errorReporter.post(EventType.CHECKSUM_MISMATCH, new MismatchReportTask(this, str));
    }

    // The format is stored XOR-obfuscated and decoded once when the class loads.
    static {
        // Each char is XORed with a key that cycles with period five on its index, and the
        // interned result is the format used above.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logFormat = new String(chars).intern();
    }
}
