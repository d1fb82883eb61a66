package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * This stores a bitmapped image
 */
public class BitmapCacheWriter {
    final ImageCache imageCache;

    private BitmapCacheWriter(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public void store(URI uri, Bitmap bitmap, int size) {
        imageCache.onBitmapLoaded(uri, bitmap, size);
    }

    // The second argument only selects this constructor and is not used
    BitmapCacheWriter(ImageCache imageCache, Object ignored) {
        this(imageCache);
    }
}
