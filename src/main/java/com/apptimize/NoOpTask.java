/*
 * Does nothing when run; the image cache is only held.
 */
package com.apptimize;

final class NoOpTask extends BaseTask {
  final ImageCache imageCache;

  NoOpTask(ImageCache imageCache) {
    this.imageCache = imageCache;
  }

  @Override public void run() {}
}
