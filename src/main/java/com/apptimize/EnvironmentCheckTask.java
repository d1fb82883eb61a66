/*
 * Checks that the configuration source is active, then gives the ApiResponseHandler up to two
 * attempts. If none succeeds it logs and calls onAttemptsFailed, and once past the active check it
 * always ends with complete().
 */
package com.apptimize;

class EnvironmentCheckTask extends BaseTask {
    private static final String logText;
    final ConfigSource env;
    final ApiResponseHandler handler;

    EnvironmentCheckTask(ApiResponseHandler apiResponseHandler, ConfigSource configSource) {
        super();
        handler = apiResponseHandler;
        env = configSource;
    }

    @Override
    public void run() {
        int mode = ControlState.mode;
        // An inactive source returns here, so neither onAttemptsFailed nor complete is called.
        if (!env.getStatus().isActive()) {
            return;
        }
        boolean found = false;
        int attempt = 0;
        // Up to two attempts; a non-zero mode stops after the first one.
        while (attempt < 2) {
            // Example with mode 0: the first attempt returns false and the second true, so found
            // is true after two attempts and only complete runs. Two false results lead to the
            // failure path.
            if (handler.attempt()) {
                found = true;
                if (mode == 0) {
                    break;
                }
            }
            attempt++;
            if (mode != 0) {
                break;
            }
        }
        // found stays false only when every attempt made returned false.
        if (!found) {
            Logger.debug(ApiResponseHandler.TAG, logText);
            handler.onAttemptsFailed();
        }
        handler.complete();
    }

    // The message is stored XOR-obfuscated and decoded once when the class loads.
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logText = new String(chars).intern();
    }
}
