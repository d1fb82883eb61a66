package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

// Writer side of the event queue: stores records on the SDK's dispatcher thread, where the
// queue's assertions expect them, persists the buffered ones periodically and writes uploads.
class StoreWriter implements QueueStrategy {
    private static final String TAG = StoreWriter.class.getSimpleName();
    private static final long SYNC_INTERVAL_MS = 2000L;

    final EventQueue2 owner;
    private final Object lock = new Object();
    private final AtomicReference<CountDownLatch> pendingFlush = new AtomicReference<>();
    private ScheduledExecutorService executor;
    private volatile boolean stopped;
    private boolean syncScheduled;
    private volatile String sessionId;

    StoreWriter(EventQueue2 owner) {
        this.owner = owner;
    }

    // Starts the writer if needed.
    static void start(StoreWriter writer) {
        writer.start();
    }

    static AtomicReference<CountDownLatch> pendingFlushOf(StoreWriter writer) {
        return writer.pendingFlush;
    }

    static void setSessionId(StoreWriter writer, String sessionId) {
        writer.sessionId = sessionId;
    }

    static Object lockOf(StoreWriter writer) {
        return writer.lock;
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (executor != null || stopped) {
                return;
            }
            executor = owner.settings.getDispatcher().getExecutor();
        }
        post(new SyncTask(this), 0L);
    }

    private void post(BaseTask task, long delayMs) {
        start();
        synchronized (lock) {
            if (executor != null && !stopped) {
                executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void setSessionId(String id) {
        post(new UserIdSubmitTask(this, id), 0L);
    }

    @Override
    public void dispatch(AbstractRequestBuilder<?, ?> builder, EntryFlusher flusher) {
        post(new EntryFlushTask(this, builder, flusher), 0L);
    }

    // Writes what is buffered now and waits up to a second for it.
    @Override
    public void flush() {
        CountDownLatch latch = new CountDownLatch(1);
        pendingFlush.set(latch);
        post(new SyncTask(this), 0L);
        post(new LatchCountDownTask(this, latch), 0L);
        new LatchTimeoutTask(this, latch).run();
    }

    @Override
    public void stop() {
        synchronized (lock) {
            stopped = true;
            if (executor != null) {
                // After the records already posted, the buffered ones are written once more.
                executor.execute(new SyncTask(this));
            }
        }
        owner.dbLock.stop();
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    // Runs on the caller's thread: the connection is in use by the caller.
    @Override
    public void writeEvents(List<JSONObject> events, HttpURLConnection connection) {
        new PostEntriesTask(this, events, connection).run();
    }

    // Persists the records buffered in memory.
    void writeToDatabase() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            synchronized (owner.dbLock) {
                owner.dbLock.flush();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // Stores one record: SINGLE ones at once, BULK ones through the buffer.
    void updateActions(AbstractRequestBuilder builder, EntryFlusher flusher) {
        if (sessionId != null) {
            builder.setLabel(sessionId);
        }
        Debug record = builder.build();
        if (flusher == EntryFlusher.BULK) {
            owner.dbLock.enqueue(record);
            return;
        }
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            EventTable table = owner.storage.openDao().openTable();
            try {
                table.add(record.toJson());
            } finally {
                table.flush();
            }
        } catch (JSONException e) {
            Logger.error(TAG, "cannot store record", e);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // The events went in the results body (FeatureService) and the server answered with success:
    // the posted entries leave the store, so they are not sent again.
    void handlePosted(List events, HttpURLConnection connection) {
        connection.disconnect();
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            synchronized (owner.dbLock) {
                EventTable table = owner.storage.openDao().openTable();
                try {
                    table.remove(events);
                } finally {
                    table.flush();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // Keeps the periodic persistence going while the writer runs.
    void sync() {
        synchronized (lock) {
            if (syncScheduled || stopped) {
                return;
            }
            syncScheduled = true;
        }
        post(new BaseTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    syncScheduled = false;
                }
                new SyncTask(StoreWriter.this).run();
            }
        }, SYNC_INTERVAL_MS);
    }
}
