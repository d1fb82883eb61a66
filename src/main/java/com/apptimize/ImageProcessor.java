package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * Performs image processing on the view bitmaps that are captured. The processing includes
 * scaling so the larger side is 700 pixels, cropping (if needed) and compressing the image
 */
public class ImageProcessor {

    /**
     * Finds the changed region of a frame
     */
    private DirtyRectTracker detector;

    public ImageProcessor() {
        detector = new DirtyRectTracker();
    }

    /**
     *
     * @param original
     * @return a factor to scale the image to, which is 700/limit, and limit is the original width or height,
     * whichever one is bigger - so its maximum dimensions are 700 by x or y by 700, and with the ratio matched.
     */
    private double getScaleFactor(Bitmap original) {
        final int MAX_SIZE = 700;
        final int limit = Math.max(original.getWidth(), original.getHeight());
        return MAX_SIZE / (double) limit;
    }

    /**
     *
     * @param original
     * @param scaleFactor
     * @return a new bitmap, based on the existing bitmap, that has the scale factor applied
     */
    private Bitmap scaleBitmap(Bitmap original, double scaleFactor) {
        final int scaledHeight = (int) (original.getHeight() * scaleFactor + 0.5);
        final int scaledWidth = (int) (original.getWidth() * scaleFactor + 0.5);
        return Bitmap.createScaledBitmap(original,
                                         scaledWidth,
                                         scaledHeight,
                                         true);
    }

    /**
     * Compresses the bitmap as JPEG into a ByteArrayOutputStream and wraps it in a result
     * together with the scale factor, the rect and the flag
     * @param full
     * @param scaleFactor
     * @param rect
     * @param skipped
     * @param quality
     * @return
     */
    private ProcessResult buildResult(
            Bitmap full,
            double scaleFactor,
            Rect rect,
            boolean skipped,
            int quality) {

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        full.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        final ProcessResult processedMilestone = new ProcessResult(this);
        processedMilestone.data = stream;
        processedMilestone.rect = rect;
        processedMilestone.scale = scaleFactor;
        processedMilestone.cropped = skipped;
        return processedMilestone;
    }

    /**
     * Scales the whole bitmap and builds the result; quality is 30 if the flag is set, else 80.
     * @param input
     * @param rememberImageToggle
     */
    public ProcessResult process(Bitmap input, boolean rememberImageToggle) {

        final double scaleFactor = getScaleFactor(input);
        final int quality;
        if(rememberImageToggle){
            quality = 30;
        }
        else {
            quality = 80;
        }

        Bitmap scaledBitmap = scaleBitmap(input, scaleFactor);

        ProcessResult processResult = buildResult(scaledBitmap,
                                          scaleFactor,
                                          new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()),
                                          true,
                                          quality);
        if(ProcessResult.flag != 0) {
            BaseTask.toggle = !BaseTask.toggle;
        }
        return processResult;
    }

    /**
     * Scales the bitmap and crops it to the changed region.
     * @param imageView
     * @return a result containing the cropped bitmap, or null if no changed region was found
     */
    public ProcessResult processCropped(Bitmap imageView) {
        final double scaleFactor = getScaleFactor(imageView);

        final Bitmap scaledBitmap = scaleBitmap(imageView, scaleFactor);

        final Rect croppedRect = detector.getDirtyRect(scaledBitmap);

        if (croppedRect == null) {
            return null;
        }

        int quality = 80;

        Bitmap input = cropBitmap(scaledBitmap, croppedRect);

        return buildResult(input,
                           scaleFactor,
                           croppedRect,
                           false,
                           quality);
    }

    /**
     * Returns the part of the bitmap inside the rect
     * @param source
     * @param rect
     * @return
     */
    private Bitmap cropBitmap(Bitmap source, Rect rect) {
        final int adjustedWidth = rect.right - rect.left;
        final int adjustedHeight = rect.bottom - rect.top;
        return Bitmap.createBitmap(source,
                                   rect.left,
                                   rect.top,
                                   adjustedWidth,adjustedHeight
        );
    }
}
