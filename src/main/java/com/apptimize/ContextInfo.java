/*
 * Requests are queued in a map keyed by URI, and each download call schedules a ContextTask on the
 * pool. processPending drains the whole queue and schedules one UploadBatchTask for each URI, in
 * request order. loadAndStore loads a bitmap and hands it to the writer along with the generation
 * of its request. loadBitmap reads the disk file named by the URI's hash; when that file is
 * missing, it downloads the bytes and hands them to the disk cache.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

// Image downloader of ImageCache: fetches images over HTTP(S) on its pool, keeping
// their bytes in the disk cache; also the holder of the app Context for Bootstrapper.
public class ContextInfo {
    private static final String TAG = ContextInfo.class.getSimpleName();
    private static final String CACHE_DIRECTORY = "image_cache";
    private static final int TIMEOUT_MS = 15000;

    final Context context;
    private final BitmapCacheWriter writer;
    private final ExecutorService pool;
    private final DiskCache diskCache;
    /**
     * A repeated URI keeps its first position but takes the latest generation.
     */
    private final Map<URI, Integer> pending = new LinkedHashMap<>();

    public ContextInfo(BitmapCacheWriter writer, Context context, ExecutorService pool, Settings settings, DiskCache diskCache) {
        this.writer = writer;
        this.context = context;
        this.pool = pool;
        this.diskCache = diskCache;
    }

    public static ContextInfo from(Context context) {
        // Only the context is set; the download members need the full constructor.
        return new ContextInfo(null, context, null, null, null);
    }

    public static File cacheDirectory(Context context) {
        File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
        directory.mkdirs(); // CacheSweepTask lists it before any image is stored
        return directory;
    }

    // Name of the cache file of an image: hex SHA-1 of its URI.
    public String fileNameFor(URI uri) {
        try {
            // SHA-1 gives 20 bytes, so the name has 40 hex chars; byte 0x0a becomes "0a".
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback: hex of String.hashCode, at most 8 chars.
            return Integer.toHexString(uri.toString().hashCode());
        }
    }

    // Queues a download; the bitmap goes to ImageCache.onBitmapLoaded with the request's generation.
    public void download(URI uri, int generation) {
        synchronized (pending) {
            pending.put(uri, generation);
        }
        pool.execute(new ContextTask(this));
    }

    void processPending() {
        Map<URI, Integer> batch;
        synchronized (pending) {
            // Copies and clears under the lock, so downloads queued while scheduling go into the
            // next batch.
            batch = new LinkedHashMap<>(pending);
            pending.clear();
        }
        for (Map.Entry<URI, Integer> entry : batch.entrySet()) {
            pool.execute(new UploadBatchTask(this, entry.getKey(), entry.getValue()));
        }
    }

    static void loadAndStore(ContextInfo info, URI uri, int generation) {
        Bitmap bitmap = info.loadBitmap(uri);
        // Covers both an I/O failure and undecodable bytes; the writer is not called.
        if (bitmap == null) {
            Logger.warn(TAG, "image not loaded: " + uri);
            return;
        }
        info.writer.store(uri, bitmap, generation);
    }

    // The image from the disk cache, else downloaded (and cached); null when it cannot be had.
    public Bitmap loadBitmap(URI uri) {
        File file = new File(cacheDirectory(context), fileNameFor(uri));
        try {
            byte[] data = file.exists() ? readCached(file) : fetch(uri);
            // A freshly downloaded image is passed to the disk cache keyed by its URI.
            if (!file.exists()) {
                diskCache.store(uri, data);
            }
            // Returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            Logger.warn(TAG, "cannot load " + uri, e);
            return null;
        }
    }

    private static byte[] readCached(File file) throws IOException {
        // Allows disk reads here and restores the earlier policy even if reading throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return Bootstrapper.readAll(new FileInputStream(file));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private static byte[] fetch(URI uri) throws IOException {
        URLConnection connection = uri.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        // Connecting and reading each get 15 s.
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Only 2xx counts; 304 or 404, for example, becomes an IOException, so no file is
                // cached.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
            }
            return Bootstrapper.readAll(connection.getInputStream());
        } finally {
            // Disconnects on both success and failure.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
