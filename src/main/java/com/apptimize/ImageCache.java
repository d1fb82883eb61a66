/*
 * Keeps an in-memory set of drawables, keyed by URI, built from bitmaps that are fetched for the
 * resource URIs named in config groups. resolveUris runs each matching PropertySpec value through
 * a per-scheme handler, and the shared tracker collects the URIs. requestUris then starts a new
 * generation, routes each URI to the listener or the downloader by its scheme, and records it as
 * pending. Results come back through onDownloaded or onBitmapLoaded, which cache the drawable,
 * drop the URI from pending and call notifyIfDone. When the current generation has nothing
 * pending, that call queues a BatchDispatchTask and flushes the disk cache.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements BitmapLoader, BitmapSource {
    /**
     * Decoded once at class load by decodeAll; members read entries by index, so the order of the
     * entries must be kept.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", ""
    });

    public static int instanceCount = 0;
    final static String LOG_TAG = ImageCache.class.getSimpleName();

    Listener listener;

    private final TaskQueue taskQueue;
    final DiskCache diskCache;

    /**
     * Holds strong references to each drawable made by cacheBitmap; isCached and requestUris check
     * it to tell which URIs are already held.
     */
    Map<URI, Drawable> drawableByUri = new HashMap<>();
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<>(); // Weak keys let unused drawables be garbage collected

    /**
     * Incremented by every requestUris call; notifyIfDone ignores completions tagged with an older
     * value, so late results from a superseded batch fire no callbacks.
     */
    private int generation;
    /**
     * URIs of the current generation still awaited; an empty set is what lets notifyIfDone finish
     * the batch.
     */
    private Set<URI> pendingUris = new HashSet<>();
    /**
     * Records the generation under which a URI was handed to the listener, so onDownloaded can
     * report the result under that generation.
     */
    private Map<URI, Integer> requestIds = new HashMap<>();
    /**
     * Callbacks keyed by generation; requestUris clears it, so only the newest batch's callback
     * remains registered.
     */
    Map<Integer, List<BaseTask>> callbacksByRequest = new ConcurrentHashMap<>();

    final ContextInfo downloader;
    private Tracker tracker;
    private Map<String, ValueHandler<?>> handlersByScheme;
    final ConfigSource configSource;
    Monitor monitor;

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    private final Context appContext;
    Fetcher fetcher;

    public ImageCache(Context context, TaskQueue taskQueue, ExecutorService pool, Settings settings, ConfigSource configSource) {
        int count = instanceCount;
        diskCache = new DiskCache(this, null);
        // Only the application context is kept, so a shorter-lived context passed in is not
        // retained by the cache.
        appContext = context.getApplicationContext();
        this.taskQueue = taskQueue;
        this.configSource = configSource;

        try {
            fetcher = new HandlerFactory(this).register(STRINGS[14], ImageCache.class.getDeclaredMethod("", String.class)).create(configSource.getDispatcher());
            monitor = new ReflectiveProxyBuilder(this).register(STRINGS[13], ImageCache.class.getDeclaredMethod("", String.class)).createProxy(configSource.getDispatcher());
        } catch (NoSuchMethodException e) {
            LogUtil.info(LOG_TAG, STRINGS[15], e);
        }

        // The downloader writes into the same diskCache instance that this class stores to, evicts
        // from and flushes.
        downloader = new ContextInfo(new BitmapCacheWriter(this, null), context, pool, settings, diskCache);

        tracker = new Tracker(this, null);

        // Every handler is built around the same tracker, so after dispatching, resolveUris reads
        // all collected URIs from that one object.
        handlersByScheme = new HashMap<>();
        for (String scheme : allowedSchemes) {
            handlersByScheme.put(scheme, Utils.createHandler(tracker));
            if (count != 0) break;
        }
        if (BaseTask.countInstances) instanceCount = count + 1;
    }

    /**
     * A malformed URI is logged and nothing is evicted.
     */
    private void evict(String realmUri) {
        URI uri;
        try {
            uri = new URI(realmUri);
        } catch (URISyntaxException e) {
            LogUtil.error(LOG_TAG, STRINGS[11], e);
            uri = null;
        }
        if (uri != null) {
            diskCache.evict(uri);
        }
    }

    /**
     * Waits for the dispatcher first, then requests a single URI with a NoOpTask callback; going
     * through requestUris starts a new generation, which discards the pending URIs and callbacks
     * of any earlier batch.
     */
    private void fetchUri(String realmUri) {
        configSource.getDispatcher().ensureReady();
        URI uri = null;
        try {
            uri = new URI(realmUri);
        } catch (URISyntaxException e) {
            LogUtil.error(LOG_TAG, STRINGS[18], e);
        }

        if (uri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(uri);
            requestUris(uris, new NoOpTask(this));
        }
    }

    @Override
    public long checksum() {
        return 0L;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The set is wrapped as unmodifiable, so isAllowedScheme and the handler map built in the
     * constructor see one fixed set of schemes.
     */
    private static final Set<String> allowedSchemes = Collections.unmodifiableSet(new StringSet());

    /**
     * @param scheme Scheme to check
     * @return {@code true} if the scheme is allowed, else {@code false}
     */
    public static boolean isAllowedScheme(String scheme) {
        return allowedSchemes.contains(scheme);
    }

    /**
     * The runtime check through getType lets a handler of unknown value type receive a raw Object;
     * a value of any other type raises JSONException, which resolveUris logs.
     */
    private static <S> void dispatch(ValueHandler<S> e, Object arg) throws JSONException, LoadException {
        if (e.getType().isInstance(arg)) {
            e.handle(e.getType().cast(arg));
            if (instanceCount == 0) return;
        }
        throw new JSONException(STRINGS[17] + arg);
    }


    /**
     * The tracker is reset first so URIs from an earlier call don't carry over; because the
     * exceptions are caught outside the loop, one bad item stops the remaining items, but URIs
     * collected before it are still returned.
     */
    private synchronized List<URI> resolveUris(List<ConfigGroup> resourceGroups) {
        int count = instanceCount;
        final List<JsonItem> jsons = ConfigGroup.flattenItems(resourceGroups);
        tracker.reset();

        try {
            for (JsonItem json : jsons) {
                if (json instanceof PropertySpec) {
                    PropertySpec spec = (PropertySpec) json;
                    if (handlersByScheme.containsKey(spec.getKey())) {
                        dispatch(handlersByScheme.get(spec.getKey()), spec.getValue());
                    }
                }
                if (count != 0) break;
            }
        } catch (JSONException e) {
            LogUtil.error(LOG_TAG, STRINGS[0], e);
        } catch (LoadException e) {
            LogUtil.error(LOG_TAG, STRINGS[1], e);
        }

        return tracker.getUris();
    }

    public void loadAll(List<ConfigGroup> resourceGroups, BaseTask callback) {
        List<URI> uris = resolveUris(resourceGroups);
        // With nothing to fetch, the callback runs at once on the calling thread rather than
        // through the task queue.
        if (uris.isEmpty()) {
            callback.run();
            if (instanceCount == 0) return;
        }
        requestUris(uris, callback);
    }

    /**
     * Example: with a listener set, one URI of the listener scheme and one of a download scheme;
     * generation becomes n, both URIs are pending, the first is recorded in requestIds under n,
     * the callback is stored under n, and notifyIfDone(n) waits because the pending set is not
     * empty.
     */
    private synchronized void requestUris(List<URI> uris, BaseTask callback) {
        int count = instanceCount;
        // Fetch URIs we don't have already
        generation++;
        // Clearing here means a callback stored by an earlier, unfinished batch is never run once
        // a new batch starts.
        pendingUris.clear();
        callbacksByRequest.clear();

        for (URI uri : uris) {
            if (drawableByUri.containsKey(uri) && count == 0) continue;
            LogUtil.info(LOG_TAG, STRINGS[10] + uri);
            pendingUris.add(uri);

            String scheme = uri.getScheme();
            if (scheme.equals(STRINGS[7])) {
                // Without a listener the URI can't be fetched, so it is taken out of pending
                // instead of blocking completion.
                if (listener == null) {
                    pendingUris.remove(uri);
                    if (count != 0) break;
                    continue;
                }
                requestIds.put(uri, generation);
                listener.requestImage(uri);
                if (count == 0) continue;
            }
            if (scheme.equals(STRINGS[5]) || scheme.equals(STRINGS[8])) {
                downloader.download(uri, generation);
                if (count == 0) continue;
            }
            // URIs of this scheme are taken out of pending without being fetched.
            if (scheme.equals(STRINGS[9])) {
                pendingUris.remove(uri);
                if (count == 0) continue;
            }
            // URIs of any other scheme are logged and dropped from pending.
            LogUtil.warn(LOG_TAG, STRINGS[6] + uri);
            pendingUris.remove(uri);
            if (count != 0) break;
        }

        // The callback is stored after the loop, and notifyIfDone runs last, so a batch whose URIs
        // were all cached or dropped completes immediately.
        callbacksByRequest.put(generation, new ArrayList<BaseTask>());
        callbacksByRequest.get(generation).add(callback);
        notifyIfDone(generation);
    }

    private synchronized void notifyIfDone(int generation) {
        if (generation != this.generation) return;
        if (pendingUris.isEmpty()) {
            taskQueue.enqueue(new BatchDispatchTask(this, generation));
            diskCache.flush();
        }
    }

    /**
     * Callers hold the lock; removing the URI from pending is what lets a later notifyIfDone see
     * the batch as complete.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        final Drawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        diskCache.evict(uri);
        drawableByUri.put(uri, drawable);
        uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /**
     * The generation passed in is the one the URI was requested under, so a result from an older
     * batch only updates the cache and triggers no dispatch.
     */
    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int generation) {
        LogUtil.debug(LOG_TAG, STRINGS[12] + uri);
        cacheBitmap(uri, bitmap);
        notifyIfDone(generation);
    }

    /**
     * Data must begin with the STRINGS[4] prefix, which is stripped before Base64 decoding;
     * anything else raises IOException, which onDownloaded logs.
     */
    private byte[] decodeData(String data) throws IOException {
        if (!data.startsWith(STRINGS[4])) {
            throw new IOException(STRINGS[3] + data);
        }
        return Base64.decode(data.substring(STRINGS[4].length()));
    }

    public void onDownloaded(JSONObject feed) {
        try {
            byte[] data = decodeData(feed.getString(STRINGS[20]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI uri = new URI(feed.getString(STRINGS[21]));

            // The bytes are stored on disk even when no request for this URI was recorded.
            diskCache.store(uri, data);

            // Only URIs that went through the listener path have a recorded generation; any other
            // URI is logged and not cached in memory.
            if (requestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, requestIds.get(uri));
                if (instanceCount == 0) return;
            }
            LogUtil.debug(LOG_TAG, STRINGS[19] + uri);
        } catch (JSONException e) {
            LogUtil.fatal(LOG_TAG, STRINGS[23], e);
        } catch (IOException e) {
            LogUtil.fatal(LOG_TAG, STRINGS[22], e);
        } catch (URISyntaxException e) {
            LogUtil.fatal(LOG_TAG, STRINGS[24], e);
        }
    }

    @Override
    public void load(ExperimentSpec experiment, BaseTask callback) {
        loadAll(experiment.getTargets(), callback);
    }

    @Override
    public void loadSync(ExperimentSpec experiment, BaseTask callback) {
        int count = instanceCount;
        for (URI target : resolveUris(experiment.getTargets())) {
            Bitmap bitmap = downloader.loadBitmap(target);
            if (bitmap == null) {
                LogUtil.warn(LOG_TAG, String.format(STRINGS[16], target));
                if (count == 0) continue;
            }
            cacheBitmap(target, bitmap);
            if (count != 0) break;
        }
        callback.run();
    }

    public SessionProvider newSession() {
        return new Session(this, null);
    }

    /**
     * @return {@code true} if all specified content is cached, else {@code false}
     */
    public synchronized boolean isCached(List<ConfigGroup> resources) {
        int count = instanceCount;
        for (URI uri : resolveUris(resources)) {
            if (!drawableByUri.containsKey(uri)) return false;
            if (count != 0) break;
        }
        return true;
    }

    // Strings are stored XOR-encoded
    private static String[] decodeAll(String[] encoded) {
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = decode(encoded[i]);
        }
        return encoded;
    }

    /**
     * XORs each character with keyAt of its position and interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every five positions, so for example position 7 uses the same value as
     * position 2.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 78;
            case 1:
                return 19;
            case 2:
                return 28;
            case 3:
                return 82;
            default:
                return 72;
        }
    }
}
