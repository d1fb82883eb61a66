/*
 * Sends one JSON message naming a URI to the listener. One key/value pair comes from string slots
 * 2 and 3. The URI's string form goes under the key in slot 0. If building the object throws a
 * JSONException, the message in slot 1 is logged as a warning with the exception. All four strings
 * are built once by the static initializer.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class PostUriTask extends BaseTask {
    final URI uri;
    final Listener listener;
    /**
     * Slot 0 is the URI key, slot 1 the warning text, and slots 2 and 3 the fixed key and value.
     */
    private static final String[] _aptzStrings;

    // decodes the message strings
    static {
        // The outer loop decodes one source text per pass, and step chooses where the result
        // lands. Step -1 fills slot 0, step 0 fills slot 1, step 1 fills slot 2, and step 2 fills
        // slot 3 and then publishes the array.
        String[] decoded = new String[4];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int currentStep = step;
            char[] source = encoded.toCharArray();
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
                        // Keys cycle on position modulo 5. For example, position 4 gives key 47
                        // and position 5 wraps to key 10.
                        switch (position % 5) {
                            case 0:
                                key = 10;
                                break;
                            case 1:
                                key = 34;
                                break;
                            case 2:
                                key = 58;
                                break;
                            case 3:
                                key = 111;
                                break;
                            default:
                                key = 47;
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
                    switch (currentStep) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[slot] = value;
                            // The static field receives the array only after slot 3 is written.
                            _aptzStrings = decoded;
                            break outer;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }

    PostUriTask(Listener listener, URI uri) {
        this.listener = listener;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put(_aptzStrings[2], _aptzStrings[3]);
            message.put(_aptzStrings[0], this.uri.toString());
            // The JSON object is fully built before send is called, so a put failure skips sending
            // and goes to the warning.
            Listener.send(this.listener, message);
        } catch (JSONException e) {
            Logger.warn(Listener.TAG, _aptzStrings[1], e);
        }
    }
}
