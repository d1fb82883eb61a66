package com.apptimize;

class NoopTask extends BaseTask {
    final ImageCache imageCache;

    NoopTask(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public void run() {
    }
}
