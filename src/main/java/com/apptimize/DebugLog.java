/*
 * Writes a debug trace only while a DebugLog is installed in active. Each line is stamped with the
 * wall-clock milliseconds and appended to each writer that is not null. The first write then
 * queues a flush task on the scheduled executor one second later. While flushScheduled is set,
 * further writes queue no new task.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

// Buffered debug trace: lines go to one or two writers, flushed shortly after they are written.
public class DebugLog {
    static final String TAG = DebugLog.class.getSimpleName();
    private static final long FLUSH_DELAY_MS = 1000L;

    // The active trace, null when tracing is off.
    static volatile DebugLog active;
    // Hook around each dispatched task, null when off.
    static volatile Tracer tracer;

    final Writer primaryWriter;
    final Writer secondaryWriter;
    boolean flushScheduled;

    public interface Tracer {
        void begin(Runnable task);

        void beginActivityTask(ActivityTask task);

        void end();
    }

    public DebugLog(Writer primaryWriter, Writer secondaryWriter) {
        this.primaryWriter = primaryWriter;
        this.secondaryWriter = secondaryWriter;
    }

    static void log(String line) {
        // The volatile field is read once, so a trace cleared by another thread after the null
        // check is still the one written to.
        DebugLog trace = active;
        if (trace != null) {
            trace.write(line);
        }
    }

    private void write(String line) {
        // Example: line x written at 1700 ms becomes the text 1700 x followed by a newline.
        String text = System.currentTimeMillis() + " " + line + "\n";
        append(primaryWriter, text);
        append(secondaryWriter, text);
        synchronized (this) {
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        // This is scheduled after the lock is released; the line is already in the writers when
        // the flush runs.
        ExecutorHolder.scheduledExecutor.schedule(new StreamFlushTask(this), FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static void append(Writer writer, String text) {
        if (writer == null) {
            return;
        }
        // The lock is on the writer itself, so lines from concurrent callers are not interleaved
        // within one writer.
        synchronized (writer) {
            try {
                writer.write(text);
            } catch (IOException e) {
                Logger.error(TAG, "cannot write debug trace", e);
            }
        }
    }
}
