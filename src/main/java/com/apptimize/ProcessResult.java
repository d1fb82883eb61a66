package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/** One processed preview frame. */
class ProcessResult {
    static int flag;

    final ImageProcessor owner;
    /** JPEG bytes */
    ByteArrayOutputStream data;
    /** Region in scaled coordinates */
    Rect rect;
    double scale;
    /** true when the whole frame was sent */
    boolean cropped;

    ProcessResult(ImageProcessor owner) {
        this.owner = owner;
    }
}
