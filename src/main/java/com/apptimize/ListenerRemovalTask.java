/*
 * Removes one experiments-processed listener from both places that hold it: the experiment
 * manager, if one exists, and the static Apptimize list. A verbose log entry is written first when
 * a logger is set.
 */
package com.apptimize;

class ListenerRemovalTask extends BaseTask {
    private static final String logMessage;
    final ListenerRemovalScheduler scheduler;

    ListenerRemovalTask(ListenerRemovalScheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // The null checks let removal run before a logger or manager exists.
        if (Apptimize.logger != null) {
            Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logMessage);
        }
        if (Apptimize.experimentManager != null) {
            Apptimize.experimentManager.removeExperimentsProcessedListener(scheduler.listener);
        }
        // Runs even when no manager exists, so the static list is cleared in every case.
        Apptimize.experimentsProcessedListeners.remove(scheduler.listener);
    }

    // The message is stored XOR-obfuscated and decoded once when the class loads.
    static {
        // The same XOR with a key cycling every five characters is applied, and the interned
        // result becomes logMessage.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logMessage = new String(chars).intern();
    }
}
