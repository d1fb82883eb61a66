/*
 * Collects distinct URIs in insertion order under the instance lock. add ignores a URI equal to
 * one already held, and getUris returns a copy that callers can iterate without the lock.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// Collects the image URIs that ImageCache's handlers find in a config.
public class Tracker {
    public static int flowFlag;

    private final List<URI> uris = new ArrayList<>();

    public Tracker(ImageCache owner, Object unused) {
    }

    public synchronized void add(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    public synchronized void reset() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        return new ArrayList<>(uris);
    }
}
