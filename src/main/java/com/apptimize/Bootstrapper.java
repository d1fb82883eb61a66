/*
 * Keeps the process-wide application context, derives a device id from it, and offers small
 * helpers for typed map conversion, null-aware comparison and reading whole streams or files. The
 * static fields are guarded by the class lock through the synchronized methods, and start must run
 * before getDeviceId can use the system id.
 */
package com.apptimize;

import android.content.Context;
import android.provider.Settings.Secure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

// Small process-wide helpers and the process's startup state.
public final class Bootstrapper {
    private static final String TAG = Bootstrapper.class.getSimpleName();

    private static Context appContext;
    private static String deviceId;
    private static String fallbackId;

    private Bootstrapper() {
    }

    public static synchronized void start(ContextInfo info) {
        // Prefers the application context, which lives as long as the process, and falls back to
        // the given context when it has none.
        appContext = info.context.getApplicationContext() != null ? info.context.getApplicationContext() : info.context;
    }

    // Stable id of this device; a per-process id until the SDK has a context.
    public static synchronized String getDeviceId() {
        // The system id is cached once found; until then, such as before start, a random UUID made
        // once per process is returned, so the value can change after start.
        if (deviceId != null) {
            return deviceId;
        }
        String id = appContext == null ? null : Secure.getString(appContext.getContentResolver(), Secure.ANDROID_ID);
        if (id != null) {
            deviceId = id;
            return id;
        }
        if (fallbackId == null) {
            fallbackId = UUID.randomUUID().toString();
        }
        return fallbackId;
    }

    public static <V> Map<String, V> castValues(Map<?, ?> values, Class<V> type) throws JSONException {
        Map<String, V> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Null values pass through; keys become strings via String.valueOf, so Integer 1 and
            // "1" collide and the later entry in iteration order wins.
            if (value != null && !type.isInstance(value)) {
                throw new JSONException("value of " + entry.getKey() + " is not a " + type.getSimpleName());
            }
            result.put(String.valueOf(entry.getKey()), type.cast(value));
        }
        return result;
    }

    public static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    public static boolean valuesEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // The whole file as UTF-8 text, null when it cannot be read.
    public static String readFile(File file) {
        try {
            return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.warn(TAG, "cannot read " + file, e);
            return null;
        }
    }

    // Every byte of the stream, which is closed after.
    static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed in finally even when a read fails; the 8192-byte buffer is reused
        // for each chunk.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
