package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

/** Feeds values into an Adler32 in an order that is the same in every process. */
final class HashUtil {
    private HashUtil() {
    }

    static void update(Adler32 digest, byte[] bytes) {
        digest.update(bytes, 0, bytes.length);
    }

    /** Encodes the elements sorted (numbers by value, others by text), so set order does not matter. */
    static byte[] toBytes(Collection<?> values) {
        List<Object> sorted = new ArrayList<>();
        if (values != null) {
            sorted.addAll(values);
        }
        Collections.sort(sorted, HashUtil::compare);
        StringBuilder out = new StringBuilder();
        for (Object value : sorted) {
            out.append(value).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Encodes the entries sorted by key. */
    static byte[] toBytes(Map<?, ?> map) {
        List<Map.Entry<?, ?>> entries = new ArrayList<>();
        if (map != null) {
            entries.addAll(map.entrySet());
        }
        Collections.sort(entries, (a, b) -> compare(a.getKey(), b.getKey()));
        StringBuilder out = new StringBuilder();
        for (Map.Entry<?, ?> entry : entries) {
            out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
