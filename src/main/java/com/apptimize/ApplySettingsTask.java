/*
 * Applies experiment settings once their images are ready. When run, it asks the tracker's image
 * cache whether everything the current experiments need is cached. If so, it updates the tracker's
 * device info from the experiments and, when built with applyImmediately, submits a NodeBindTask
 * to the tracker's event bus. Otherwise it logs an error under ViewTracker.TAG using the message
 * string built once in the static initializer.
 */
package com.apptimize;

import java.util.List;

class ApplySettingsTask extends BaseTask {
    /**
     * Error message for the not-yet-cached case, assigned once when the class loads.
     */
    private static final String _aptzStrings;

    // decodes the message string
    static {
        // Each character is XORed in place with one of five keys chosen by its index modulo 5. For
        // example, position 7 gives 7 % 5 = 2, so key 112. Phase 0 transforms the character at
        // position and advances by one. Phase 1 ends the loop once position reaches limit, and
        // otherwise switches back to phase 0. A one-character source starts in phase 0. Any other
        // length starts in phase 1, so the end check comes before any XOR.
        char[] source = "".toCharArray();
        int length = source.length;
        int position = 0;
        int limit = length;
        char[] chars = source;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        while (true) {
            if (phase == 0) {
                char[] buffer = chars;
                int index = position;
                while (true) {
                    char c = buffer[index];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 24;
                            break;
                        case 1:
                            key = 125;
                            break;
                        case 2:
                            key = 112;
                            break;
                        case 3:
                            key = 27;
                            break;
                        default:
                            key = 1;
                            break;
                    }
                    buffer[index] = (char) (c ^ key);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    buffer = chars;
                    index = limit;
                }
                phase = 1;
                continue;
            }
            if (limit <= position) {
                String value = new String(chars).intern();
                _aptzStrings = value;
                break;
            }
            phase = 0;
        }
    }

    final boolean applyImmediately;
    final ViewTracker viewTracker;

    ApplySettingsTask(ViewTracker viewTracker, boolean applyImmediately) {
        this.viewTracker = viewTracker;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        // The experiment list is fetched here for the cache check and fetched again below for the
        // device info update.
        List entries = this.viewTracker.experimentManager.getExperiments();
        if (this.viewTracker.imageCache.isCached(entries)) {
            this.viewTracker.deviceInfo.update(this.viewTracker.experimentManager.getExperiments());
            if (this.applyImmediately) {
                // NodeBindTask reads the tracker back through this task, so the bind uses this
                // same tracker's nodes and device info. Both returns skip the error log.
                this.viewTracker.eventBus.submit(new NodeBindTask(this));
                return;
            }
            return;
        }
        Logger.error(ViewTracker.TAG, _aptzStrings);
    }
}
