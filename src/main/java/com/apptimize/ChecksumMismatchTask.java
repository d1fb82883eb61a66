/*
 * Holds the details of one checksum mismatch and, when run, moves the reporting onto the executor
 * for MessageHandler.TAG, so the running thread does no logging or posting itself.
 */
package com.apptimize;

class ChecksumMismatchTask extends BaseTask {
    final MessageHandler handler;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumMismatchTask(MessageHandler messageHandler, String name, long number, long number2) {
        super();
        handler = messageHandler;
        this.name = name;
        msgChecksum = number;
        myChecksum = number2;
    }

    @Override
    public void run() {
        ExecutorFactory.execute(MessageHandler.TAG, new ChecksumMismatchReporter(this));
    }
}
