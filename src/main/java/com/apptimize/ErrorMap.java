/*
 * A HashMap holding one error report: the error code and details are stored under two fixed keys
 * taken from the class's string table, and the same values are kept in final fields along with the
 * reporter that created the map. The string table is built once in the static block before any
 * instance exists.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorMap extends HashMap<String, Object> {
    final String errorCode;
    final String details;
    final ErrorReporter outer;

    private static final String[] strings;

    // Decodes the string table.
    static {
        // Two slots: the default branch fills slot 0 and moves to slot 1, then case 0 fills slot 1
        // and ends the loop.
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean ready = length != 1;
            while (true) {
                if (!ready) {
                    int at = pos;
                    while (true) {
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 75;
                                break;
                            case 1:
                                key = 113;
                                break;
                            case 2:
                                key = 115;
                                break;
                            case 3:
                                key = 34;
                                break;
                            default:
                                key = 15;
                                break;
                        }
                        chars[at] = (char) (chars[at] ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    ready = true;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (current) {
                        case 0:
                            decoded[index] = value;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                ready = false;
            }
        }
        strings = decoded;
    }

    /**
     * Fields are set before the puts, so the map and the fields hold the same two values; a null
     * code or null details is stored as a null map value.
     */
    ErrorMap(ErrorReporter reporter, String errorCode, String details) {
        boolean verbose = Logger.verbose;
        this.outer = reporter;

        this.errorCode = errorCode;
        this.details = details;

        // Both entries are written unconditionally, so every ErrorMap has exactly these two keys
        // from the start.
        put(strings[0], errorCode);
        put(strings[1], details);

        if (verbose) {
            BaseTask.flipped = !BaseTask.flipped;
        }
    }
}
