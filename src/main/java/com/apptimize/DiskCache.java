package com.apptimize;

import android.graphics.drawable.Drawable;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * The on-disk side of ImageCache: keeps image bytes in the downloader's cache directory,
 * drops stale in-memory copies and sweeps files no cached URI needs.
 */
class DiskCache {
    final ImageCache cache;

    // The second argument only selects this constructor and is not used
    DiskCache(ImageCache cache, Object ignored) {
        this.cache = cache;
    }

    /** Persists the bytes of the image at {@code uri}. */
    void store(URI uri, byte[] data) throws IOException {
        ContextInfo downloader = cache.downloader;
        File directory = ContextInfo.cacheDirectory(downloader.context);
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            directory.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(directory, downloader.fileNameFor(uri)));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /** Drops the in-memory copy of {@code uri}, so that it is loaded again when next requested. */
    void evict(URI uri) {
        synchronized (cache) {
            Drawable old = cache.drawableByUri.remove(uri);
            if (old != null) {
                cache.uriByDrawable.remove(old);
            }
        }
    }

    /** Deletes the cached files that no URI held in memory maps to. */
    void flush() {
        Set<URI> needed;
        synchronized (cache) {
            needed = new HashSet<URI>(cache.drawableByUri.keySet());
        }
        ExecutorHolder.workerExecutor.execute(new CacheSweepTask(cache.downloader, needed));
    }
}
