package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

// Method bridge between the holders of one state on a channel: a call made on one
// holder is replayed, on the dispatcher thread, on every other holder whose
// checksum differs from the sender's.
public class Fetcher {
    private static final String TAG = Fetcher.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methods;
    private final String channel;
    private final EventTracker tracker;
    private boolean receiving;

    Fetcher(Object target, Map<String, Method> methods, String channel, EventTracker tracker) {
        this.target = target;
        this.methods = methods;
        this.channel = channel;
        this.tracker = tracker;
    }

    boolean sameChannel(Fetcher other) {
        return channel.equals(other.channel) && target.getClass() == other.target.getClass();
    }

    // The sender's state changed: it is saved, and the method registered under key
    // is replayed on the other holders.
    public void invoke(final String key, final long checksum, final Object... args) {
        synchronized (this) {
            if (receiving) {
                return;
            }
        }
        if (target instanceof BitmapSource) {
            ((BitmapSource) target).saveSoon();
        }
        for (final Fetcher peer : tracker.peersOf(this)) {
            tracker.post(new BaseTask() {
                @Override
                public void run() {
                    peer.receive(key, checksum, args);
                }
            });
        }
    }

    // Tells the other holders the sender's checksum: a holder that differs reloads its state.
    public void sync(final long checksum) {
        for (final Fetcher peer : tracker.peersOf(this)) {
            tracker.post(new BaseTask() {
                @Override
                public void run() {
                    if (peer.target instanceof BitmapSource && peer.checksumOf() != checksum) {
                        ((BitmapSource) peer.target).load();
                    }
                }
            });
        }
    }

    // Runs every registered method of the target with these arguments on the dispatcher thread.
    void runOnThread(final Object... args) {
        tracker.post(new BaseTask() {
            @Override
            public void run() {
                for (Map.Entry<String, Method> entry : methods.entrySet()) {
                    apply(entry.getKey(), entry.getValue(), args);
                }
            }
        });
    }

    private long checksumOf() {
        return ((BitmapSource) target).checksum();
    }

    private void receive(String key, long checksum, Object[] args) {
        Method method = methods.get(key);
        if (method == null) {
            return;
        }
        boolean checked = target instanceof BitmapSource;
        if (checked && checksumOf() == checksum) {
            return;
        }
        synchronized (this) {
            receiving = true;
        }
        try {
            apply(key, method, args);
        } finally {
            synchronized (this) {
                receiving = false;
            }
        }
        if (checked && checksumOf() != checksum) {
            Logger.debug(TAG, "checksum mismatch after " + method.getName() + ": sent " + checksum + ", have " + checksumOf());
        }
    }

    private void apply(String key, Method method, Object[] args) {
        try {
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "cannot call " + key, e);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "call failed: " + key, e.getCause());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "bad arguments for " + key, e);
        }
    }
}
