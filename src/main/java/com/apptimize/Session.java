package com.apptimize;

/** Image-cache session handed out by ImageCache.newSession(). */
class Session implements SessionProvider {
    final ImageCache cache;

    // The second argument only selects this constructor and is not used
    Session(ImageCache cache, Object ignored) {
        this.cache = cache;
    }
}
