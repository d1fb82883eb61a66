/*
 * Abstract JSON-backed item that requires subclasses to supply a type, a key and an event name;
 * its toString appends a fixed suffix to the inherited text.
 */
package com.apptimize;

import org.json.JSONObject;

public abstract class ItemBase extends JsonItem {

    /**
     * Decoded once at class load and shared by all instances.
     */
    private static final String SUFFIX = decrypt("");

    protected ItemBase(JSONObject jo) {
        super(jo);
    }

    public abstract String getType();
    public abstract String getKey();
    public abstract String getEventName();

    @Override
    public String toString() {
        return super.toString() + SUFFIX;
    }

    // XOR-decodes an embedded string
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            // The key is picked by position mod 5; e.g. position 7 gives 7 % 5 = 2, so key 25 is
            // used.
            switch (pos % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }
}
