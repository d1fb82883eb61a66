package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// FIFO that keeps at most `capacity` items, dropping the oldest.
class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items;

    BoundedQueue(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<>(capacity);
    }

    synchronized void add(T item) {
        if (items.size() >= capacity) {
            items.pollFirst();
        }
        items.addLast(item);
    }

    // Removes and returns every item, oldest first.
    synchronized List<T> getAll() {
        List<T> all = new ArrayList<>(items);
        items.clear();
        return all;
    }
}
