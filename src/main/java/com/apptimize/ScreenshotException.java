package com.apptimize;

/** A frame could not be captured now; the caller retries later. */
class ScreenshotException extends Exception {
    ScreenshotException(String message) {
        super(message);
    }
}
