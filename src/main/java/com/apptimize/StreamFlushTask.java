/*
 * Flushes the DebugLog's two writers, then clears flushScheduled so another flush can be queued.
 * Each writer is flushed under its own monitor and handled on its own: a null writer is skipped,
 * and a failing flush is logged without stopping the other.
 */
package com.apptimize;

class StreamFlushTask extends BaseTask {
    final DebugLog log;

    StreamFlushTask(DebugLog debugLog) {
        super();
        log = debugLog;
    }

    @Override
    public void run() {
        if (log.primaryWriter != null) {
            // Holding the writer's monitor keeps the flush from interleaving with other code that
            // locks this writer.
            synchronized (log.primaryWriter) {
                try {
                    log.primaryWriter.flush();
                } catch (Exception ex) {
                    // Slot 1 holds the message for the primary writer and slot 0 the one for the
                    // secondary.
                    Logger.error(DebugLog.TAG, lookupStrings[1], ex);
                }
            }
        }
        if (log.secondaryWriter != null) {
            synchronized (log.secondaryWriter) {
                try {
                    log.secondaryWriter.flush();
                } catch (Exception ex) {
                    Logger.error(DebugLog.TAG, lookupStrings[0], ex);
                }
            }
        }
        // Cleared last, after both flushes, including when one of them failed.
        log.flushScheduled = false;
    }

    private static final String[] lookupStrings;

    // The strings are stored XOR-obfuscated and decoded once when the class loads.
    static {
        // Both entries go through the same XOR with a key cycling every five characters, and
        // decoded keeps the same slots.
        String[] encoded = {"", ""};
        String[] decoded = new String[2];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 21;
                        break;
                    default:
                        key = 16;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[slot] = new String(chars).intern();
        }
        lookupStrings = decoded;
    }
}
