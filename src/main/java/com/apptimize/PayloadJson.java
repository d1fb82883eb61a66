/*
 * Serializes a Payload as a JSONObject holding its groups as a JSON array plus its status and
 * details, under key names decoded once at class load.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class PayloadJson extends JSONObject {
    private final static String keyNames[] = decodeAll(new String[] {"", "", ""});

    final Payload payload;

    PayloadJson(final Payload payload) throws JSONException {
        super();

        this.payload = payload;

        // The status is put under keyNames[2] and the details under keyNames[1], so the index
        // order differs from the order of the puts; with org.json, putting a null value leaves
        // that key out.
        put(keyNames[0], ConfigGroup.toJsonArray(this.payload.groups));
        put(keyNames[2], this.payload.status);
        put(keyNames[1], this.payload.details);
    }

    // Key names are stored XOR-encoded
    private static String[] decodeAll(String[] encoded) {
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = decode(encoded[i]);
        }
        return encoded;
    }

    /**
     * XORs each character with keyAt of its position and interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * Same five-value repeating scheme as in ImageCache, but with different key values.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 7;
            case 1:
                return 13;
            case 2:
                return 85;
            case 3:
                return 78;
            default:
                return 4;
        }
    }
}
