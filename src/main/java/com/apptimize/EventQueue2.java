/*
 * Turns tracking calls into request builders, stamps each with timing values, the session start
 * and extras from the time source, and hands it with a flusher mode to a QueueStrategy. The
 * constructor builds a dispatcher proxy from two registered methods, then creates the strategy, a
 * StoreWriter given this instance. Start, flush, stop, setSessionId and writeEvents also delegate
 * to that strategy. Once the strategy reports stopped, new requests are dropped. Reading and
 * counting pending events run on the dispatcher thread, under the dbLock monitor, with StrictMode
 * disk writes briefly allowed.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventQueue2 {

    /**
     * Entries 0 and 1 name the methods registered on the proxy; entry 2 is the log message used
     * when a method lookup fails.
     */
    private static final String[] strings = { decode(""), decode(""), decode("") };

    final static String logTag = EventQueue2.class.getSimpleName();

    final Preferences prefs;
    /**
     * Stays null when the constructor's method lookup throws.
     */
    Monitor sender;

    private final PropertyBag timeSource;
    final EventSender storage;
    final ConfigSource settings;
    final ConfigStore configStore;
    final EventQueue dbLock;
    /**
     * Set at the end of construction; every lifecycle call and every enqueued request goes through
     * it.
     */
    QueueStrategy strategy;

    /**
     * Session start read once from the timing settings at construction; setTimes stamps it on
     * every request.
     */
    final long sessionTimestamp;

    public static boolean debugEnabled = false;

    public EventQueue2(EventSender dao, PropertyBag timeProvider, ConfigStore configStore,
            ConfigSource settings, EventQueue dbWriteLock, Preferences prefs) {
        this.storage = dao;
        this.timeSource = timeProvider;
        this.configStore = configStore;
        this.settings = settings;
        this.dbLock = dbWriteLock;
        this.prefs = prefs;
        sessionTimestamp = this.settings.getTiming().getSessionStart();

        try {
            // getDeclaredMethod throws NoSuchMethodException when no declared method matches the
            // name and parameter types; that is only logged, so construction continues with sender
            // unset.
            sender = new ReflectiveProxyBuilder(this)
                    .register(strings[1], EventQueue2.class.getDeclaredMethod("", AbstractRequestBuilder.class, EntryFlusher.class))
                    .register(strings[0], EventQueue2.class.getDeclaredMethod("", String.class))
                    .createProxy(settings.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.info(logTag, strings[2], e);
        }

        // Created after all other fields are assigned, because StoreWriter is handed this
        // instance.
        strategy = createStrategy();
    }

    public void setSessionId(String sessionId) {
        strategy.setSessionId(sessionId);
    }

    public void start() {
        strategy.start();
    }

    public void flush() {
        strategy.flush();
    }

    public void stop() {
        strategy.stop();
    }

    /**
     * Protected, so subclasses can intercept each request after stamping and before it reaches the
     * strategy.
     */
    protected void dispatch(AbstractRequestBuilder<?, ?> requestBuilder, EntryFlusher flusher) {
        dispatchRequest(requestBuilder, flusher);
    }

    protected void trackEvent(String userIdentifier, EventKind event, Map<String, Object> metadata) {
        AbstractRequestBuilder<?, ?> request = EventRecord.create().setUserId(userIdentifier).setEvent(event).setMetadata(metadata);
        // Single events use the SINGLE flusher; trackSimple, sendPending and sendBatch use BULK.
        enqueue(request, EntryFlusher.SINGLE);
    }

    protected void trackSimple(String userIdentifier, Map<String, Object> metadata) {
        // The userIdentifier argument becomes the event name of this request.
        AbstractRequestBuilder<?, ?> request = ParamsRequest.create().setEventName(userIdentifier).setParams(metadata);
        enqueue(request, EntryFlusher.BULK);
    }

    protected void trackItem(final Filter behavior) {
        final AbstractRequestBuilder<?, ?> request = FilterRecord.create().setFilterId(behavior.getId()).setFilter(behavior);
        enqueue(request, EntryFlusher.SINGLE);
    }

    protected void sendPending() {
        final AbstractRequestBuilder<?, ?> request = ReportRequest.create();
        enqueue(request, EntryFlusher.BULK);
    }

    protected void sendHeartbeat() {
        final AbstractRequestBuilder<?, ?> request = HeartbeatRecord.create();
        enqueue(request, EntryFlusher.SINGLE);
    }

    protected void sendRecords(final int appKeyVersion,
                               final Set<Long> trackIds,
                               final List<Filter> behaviors) {
        final AbstractRequestBuilder<?, ?> request = ArrayRecord.create()
                .setLimit(appKeyVersion).setIds(trackIds).setFilters(behaviors);
        enqueue(request, EntryFlusher.SINGLE);
    }

    protected void sendUpdates(final Set<Long> trackIds, final List<Filter> behaviors) {
        final AbstractRequestBuilder<?, ?> request = UpdateRecord.create()
                .setIds(trackIds).setFilters(behaviors)
                .setExtras(timeSource.filter(PropertyBag.createFilter()));
        enqueue(request, EntryFlusher.SINGLE);
    }

    protected void sendBatch(final List<Segment> frames) {
        final AbstractRequestBuilder<?, ?> request = ListRecord.create()
                .setSegments(frames);
        enqueue(request, EntryFlusher.BULK);
    }

    protected void onBatchSent(final List<Segment> frames) {
        // No-op by default.
    }

    /**
     * Must be called on the dispatcher thread, which checkThread verifies; returns the entries
     * stored in the event table.
     */
    protected List<JSONObject> loadPendingEvents() {
        List<JSONObject> items = new ArrayList<JSONObject>();
        settings.getDispatcher().checkThread();
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final EventDao dao = storage.openDao();
            synchronized (dbLock) {
                // The flush and the read both happen while holding the dbLock monitor, so code
                // synchronizing on it cannot run between them.
                dbLock.flush();

                EventTable table = dao.openTable();
                try {
                    items = table.getEntries();
                } finally {
                    // Runs even when getEntries throws, after which the exception propagates
                    // instead of the empty list being returned.
                    table.flush();
                }
            }
        } finally {
            // Restores the caller's policy whether or not the read succeeded.
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return items;
    }

    protected boolean hasPendingEvents() {
        // A disabled dispatcher reports nothing pending without touching storage or checking the
        // thread.
        if (!settings.getDispatcher().isEnabled()) {

            return false;
        }
        return countPendingEvents() != 0;
    }

    protected int countPendingEvents() {
        settings.getDispatcher().checkThread();
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        int itemCount = 0;
        try {
            final EventDao dao = storage.openDao();
            synchronized (dbLock) {
                EventTable table = dao.openTable();
                try {
                    // Counts stored rows plus entries still held by dbLock, without flushing them;
                    // 3 rows and 2 queued give 5.
                    itemCount = table.size() + dbLock.size();
                } finally {
                    table.flush();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return itemCount;
    }

    protected void writeEvents(final List<JSONObject> events, HttpURLConnection connection) {
        strategy.writeEvents(events, connection);
    }

    private void dispatchRequest(AbstractRequestBuilder<?, ?> requestBuilder, EntryFlusher flusher) {
        strategy.dispatch(requestBuilder, flusher);
    }

    private void enqueue(final AbstractRequestBuilder<?, ?> requestBuilder, final EntryFlusher flusher) {
        // After the strategy stops, requests are dropped silently, before any stamping.
        if (strategy.isStopped()) {
            return;
        }

        stampRequest(requestBuilder);

        dispatch(requestBuilder, flusher);
    }

    private void stampRequest(AbstractRequestBuilder<?, ?> requestBuilder) {
        // Interval and max age are re-read from the timing settings for each request, unlike the
        // session start.
        applyTimestamps(requestBuilder, settings.getTiming()
                .getInterval(), settings.getTiming().getMaxAge());
    }

    private void applyTimestamps(AbstractRequestBuilder<?, ?> requestBuilder,
            long intervalMs, long maxAgeSeconds) {
        setTimes(requestBuilder, intervalMs, maxAgeSeconds);
        attachAuth(requestBuilder);
    }

    private void attachAuth(AbstractRequestBuilder<?, ?> requestBuilder) {
        requestBuilder.setExtras(timeSource.filter(PropertyBag.createFilter()));
    }

    private void setTimes(AbstractRequestBuilder<?, ?> requestBuilder,
            long intervalMs, long maxAgeSeconds) {
        requestBuilder.setIntervalMs(intervalMs);
        requestBuilder.setMaxAgeMs(maxAgeSeconds);
        requestBuilder.setRetryCount(sessionTimestamp);
    }

    private QueueStrategy createStrategy() {
        // Private, so the strategy is always a StoreWriter and subclasses cannot swap it.
        return new StoreWriter(this);
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by index mod 5, so index 8 uses the key of index 3;
        // the interned result is returned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
