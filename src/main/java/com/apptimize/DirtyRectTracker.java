package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class DirtyRectTracker { 

    private static final String TAG = DirtyRectTracker.class.getSimpleName();

	private ByteBuffer[] buffers = new ByteBuffer[2];
    private int bufferIndex = 1;
    private Rect previousRect = new Rect();

	private void storeFrame(Bitmap bitmap) {
	    final int numBytes = bitmap.getHeight() * bitmap.getRowBytes();
	    buffers[0] = ByteBuffer.allocate(numBytes);
	    buffers[1] = ByteBuffer.allocate(numBytes);

        bitmap.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();
        bufferIndex = 1;
        previousRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

    private boolean isSameSize(Bitmap bitmap) {
        Rect current = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return (current.width() == previousRect.width()) && (current.height() == previousRect.height());
    }

	/**
	 * Method to perform dirty rect calculation against the previously stored frame.
	 * @param bitmap The image used to calculate the dirty rect.
	 * @return The dirty rect of the bitmap, the full bitmap if no comparable frame was stored,
	 *         or null if no pixels have changed.
	 */
	public Rect getDirtyRect(Bitmap bitmap) {
		final int numBytes = bitmap.getHeight() * bitmap.getRowBytes();

		if (buffers[0] != null && numBytes == buffers[0].capacity() && isSameSize(bitmap)) {
			bitmap.copyPixelsToBuffer(buffers[bufferIndex]);
		    buffers[bufferIndex].rewind();

		    bufferIndex = 1 - bufferIndex;	// 0 -> 1, 1 -> 0

		    int pixelSize = bitmap.getRowBytes() / bitmap.getWidth();
		    Rect dirtyRect = findChangedRect(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), pixelSize);

			buffers[0].rewind();
			buffers[1].rewind();

		    return dirtyRect;
		} else {
		    // No comparable previous frame so we can't tell what changed
			storeFrame(bitmap);
	        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/**
	 * Calculates changed rect
	 * @param width the image width
	 * @param height the image height
	 * @param rowBytes the number of bytes per row of the image
	 * @param pixelSize size of a pixel in bytes (e.g. 4 for RGBA8888)
	 * @return the changed rect, or null if no pixels have changed
	 */
    private Rect findChangedRect(final int width, final int height, final int rowBytes, final int pixelSize) {
            int minX = Integer.MAX_VALUE;
            int maxX = 0;
            int minY = Integer.MAX_VALUE;
            int maxY = 0;

            int byteIndex = 0;
            final int max = buffers[0].capacity();
            while(byteIndex < max) {
    			byte firstByte = buffers[0].get();
    			byte secondByte = buffers[1].get();
    			
    			if (firstByte != secondByte) { 
                	final int x = (byteIndex % rowBytes) / pixelSize;
                	minX = Math.min(x, minX);
                	maxX = Math.max(x, maxX);
                	final int y = byteIndex / rowBytes;
                	minY = Math.min(y, minY);
                	maxY = Math.max(y, maxY);
    			}
    			
    	    	byteIndex++;
    		}

            if (minX > maxX || minY > maxY)
            	return null;
        	maxY = Math.min(height, maxY + 1);
        	maxX = Math.min(width, maxX + 1);
            return new Rect(minX, minY, maxX, maxY);
    }
}
