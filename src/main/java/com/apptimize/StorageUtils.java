/*
 * Resolves files in the app's internal files directory and opens named storage by running a
 * FlagFileTask on the tracker's executor. StrictMode is relaxed around the disk access, and the
 * caller's thread policy is restored in a finally block.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageUtils {

    public static final String TAG = StorageUtils.class.getSimpleName();

    public static File getFilesDirectory(Context appContext) {
        // Disk reads are allowed temporarily so strict mode does not flag this call.
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();

        try {
            return appContext.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public static File getFile(Context context, String fileName) {
        return new File(getFilesDirectory(context), fileName);
    }

    public static TimedValue loadStorage(Context context, ConfigSource tracker, String name) {
        // loadStorage and createStorage differ only in the create flag they pass through.
        return openStorage(context, tracker, name, false);
    }

    public static TimedValue createStorage(Context context, ConfigSource tracker, String name) {
        return openStorage(context, tracker, name, true);
    }

    private static TimedValue openStorage(Context context, ConfigSource tracker, String name, boolean create) {
        final AtomicReference<TimedValue> stamp = new AtomicReference<>(null);

        final StrictMode.ThreadPolicy original = StrictMode.allowThreadDiskWrites();

        try {
            // The result is whatever FlagFileTask has stored in stamp by the time execute returns;
            // if the executor runs the task on another thread, stamp may still hold null when it
            // is read below.
            tracker.getExecutor().execute(new FlagFileTask(context, name, stamp, create));
        } finally {
            StrictMode.setThreadPolicy(original);
        }

        return stamp.get();
    }

}
