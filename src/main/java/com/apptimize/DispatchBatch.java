/*
 * add and getItems lock on the instance. getItems returns an unmodifiable copy, so items added
 * later do not appear in a list already returned.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Items collected during a result pass, handed to the Dispatcher. */
final class DispatchBatch {
    private final List<Object> items = new ArrayList<>();

    private DispatchBatch() {
    }

    static DispatchBatch create() {
        return new DispatchBatch();
    }

    synchronized void add(Object item) {
        items.add(item);
    }

    synchronized List<Object> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }
}
