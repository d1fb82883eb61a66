/*
 * Runs SDK tasks under one ownership token shared by a dedicated worker thread and callers: one
 * thread at a time owns the dispatcher, with holdCount counting nested holds. runExclusive runs a
 * task on its caller once it owns; enqueueAsync hands tasks to the worker loop; runOnMainThread
 * runs on the main thread or queues a request that the looper drains while the caller blocks;
 * postAsync tasks run on the main thread after the last hold is released or after a worker item.
 * Every queue access and ownership change happens under the static lock.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class TaskDispatcher {
    private static TaskDispatcher instance;
    /**
     * Set by the static initializer; index 1 names a fallback looper thread and the others prefix
     * log messages.
     */
    private static final String[] STRINGS;
    public static DispatchMode mode;
    /**
     * Guards the three queues, ownerThreadId and holdCount; the worker and threads waiting for
     * ownership block on it, while executeOnMainThread callers wait on their own SyncRequest
     * instead.
     */
    private static final Object lock;
    private static final String TAG;
    private HandlerThread handlerThread;
    private Looper looper;
    /**
     * Id of the thread holding the dispatcher, or null when free.
     */
    private Long ownerThreadId = null;
    private BaseTask drainTask = new QueueDrainTask(this);
    /**
     * Unboxed in execute and runWorkerLoop, so it must be set before either runs.
     */
    Long workerThreadId = null;
    boolean started = false;
    /**
     * Only this thread drains syncQueue inline while it waits in execute or enqueue.
     */
    private long looperThreadId;
    /**
     * Ownership is released only when this drops back to zero.
     */
    private int holdCount = 0;
    /**
     * These are concurrent queues, yet each add and poll is still done under lock so that the
     * emptiness checks agree with the ownership state.
     */
    private final Queue<SyncRequest> syncQueue = new ConcurrentLinkedQueue<>();
    private final Queue<BaseTask> deferredQueue = new ConcurrentLinkedQueue<>();
    private final Queue<AsyncItem> asyncQueue = new ConcurrentLinkedQueue<>();

    // Decodes the XOR-obfuscated string table.
    static {
        String[] strings = new String[4];
        String[] encoded = {"", "", "", ""};
        // Each entry becomes a string by XORing every char with a key that repeats every five
        // positions, then interning it; STRINGS is filled before mode, TAG and lock are set.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int position = 0;
            while (position < length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 116;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
        mode = DispatchMode.a;
        TAG = TaskDispatcher.class.getSimpleName();
        lock = new Object();
    }

    private TaskDispatcher() {
        // Prefers the main Looper; if there is none, a HandlerThread is started and its looper
        // used, and that looper's thread id is what decides inline draining later.
        this.looper = Looper.getMainLooper();
        if (this.looper == null) {
            this.handlerThread = new HandlerThread(STRINGS[1]);
            this.handlerThread.start();
            this.looper = this.handlerThread.getLooper();
        }
        this.looperThreadId = this.looper.getThread().getId();
    }

    /**
     * true selects mode a and false mode b; c and d are never set here.
     */
    public static void setEnabled(boolean enabled) {
        mode = enabled ? DispatchMode.a : DispatchMode.b;
    }

    public static void dispatch(BaseTask task) {
        // In any mode but d the task first runs exclusively on the caller, then the call returns
        // if Apptimize.dispatchFlag is 0 and otherwise also runs it through runOnMainThread; in
        // mode d it only runs on the main thread.
        if (mode != DispatchMode.d) {
            runExclusive(task);
            if (Apptimize.dispatchFlag == 0) {
                return;
            }
        }
        runOnMainThread(task);
    }

    /**
     * Creates the dispatcher, and so starts the worker, on first use before reading the id.
     */
    public static long getWorkerThreadId() {
        return getInstance().readWorkerThreadId();
    }

    /**
     * Budget 0: queue the task and return at once.
     */
    public static void enqueueAsync(BaseTask task) {
        getInstance().enqueue(task, 0);
    }

    /**
     * A positive budget makes a caller on the looper thread wait for the task, serving up to that
     * many main-thread requests meanwhile.
     */
    public static void enqueueAsync(BaseTask task, int budget) {
        getInstance().enqueue(task, budget);
    }

    public static void runExclusive(BaseTask task) {
        getInstance().execute(task);
    }

    public static void runOnMainThread(BaseTask task) {
        getInstance().executeOnMainThread(task);
    }

    public static void postAsync(BaseTask task) {
        getInstance().addDeferred(task);
    }

    private static TaskDispatcher getInstance() {
        // startWorker runs while lock is held, so any other first-time caller blocks here until
        // the worker has signalled.
        synchronized (lock) {
            if (instance == null) {
                instance = new TaskDispatcher();
                instance.startWorker();
            }
        }
        return instance;
    }

    private long readWorkerThreadId() {
        return this.workerThreadId;
    }

    // Starts the worker thread and waits until it signals the latch.
    private void startWorker() {
        CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new ThreadStartTask(this, latch));
        thread.setName(TAG);
        // 9 is just below Thread.MAX_PRIORITY (10) and above the normal 5.
        thread.setPriority(9);
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.verbose(TAG, STRINGS[0] + e);
        }
    }

    // Worker loop: runs queued asynchronous tasks while the worker owns the dispatcher.
    final void runWorkerLoop() {
        // dispatchFlag is read once: with 0 an exception is logged and the loop goes on; with any
        // other value it ends the loop.
        int flag = Apptimize.dispatchFlag;
        while (this.started) {
            try {
                AsyncItem item = null;
                synchronized (lock) {
                    // Work is taken when nobody else owns the dispatcher; holdCount is reset to 1
                    // per item, so the worker keeps ownership across consecutive items until the
                    // queue empties.
                    if (!this.asyncQueue.isEmpty() && (this.ownerThreadId == null || this.ownerThreadId.longValue() == this.workerThreadId.longValue())) {
                        this.ownerThreadId = this.workerThreadId;
                        this.holdCount = 1;
                        item = this.asyncQueue.poll();
                    } else if (this.asyncQueue.isEmpty() && this.ownerThreadId != null && this.ownerThreadId.longValue() == this.workerThreadId.longValue()) {
                        // Queue empty while the worker owns: release and wake threads waiting in
                        // execute.
                        this.ownerThreadId = null;
                        this.holdCount = 0;
                        lock.notifyAll();
                        if (flag != 0) {
                            lock.wait();
                        }
                    } else {
                        // Another thread owns the dispatcher or there is no work, so sleep until a
                        // notifyAll on lock.
                        lock.wait();
                    }
                }
                if (item != null) {
                    // The item runs outside lock so other threads can queue work meanwhile; done
                    // then lets a waiting enqueue stop, and deferred tasks run before the next
                    // item.
                    ExecutorFactory.run(TAG, item.task);
                    item.done = true;
                    runDeferred();
                }
            } catch (Exception e) {
                Logger.error(TAG, STRINGS[2], e);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    // Queues the task for the worker; on the looper thread, services synchronous requests while waiting.
    private void enqueue(BaseTask task, int budget) {
        int flag = Apptimize.dispatchFlag;
        AsyncItem item = new AsyncItem(this, task);
        synchronized (lock) {
            // Wakes the worker, which waits on lock when idle.
            this.asyncQueue.add(item);
            lock.notifyAll();
        }
        if (budget > 0) {
            long id = Thread.currentThread().getId();
            // Only the looper thread waits; any other caller returns right after queueing.
            if (this.looperThreadId != id) {
                return;
            }
            // Each pass sleeps on lock unless the item is done or a request is pending, then
            // drains requests and subtracts how many ran; with budget 3, three drained requests
            // end the wait even if the item has not run. A non-zero dispatchFlag allows a single
            // pass.
            do {
                if (budget <= 0 || item.done) {
                    return;
                }
                synchronized (lock) {
                    if (!item.done && this.syncQueue.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                budget -= drainSyncQueue();
            } while (flag == 0);
        }
    }

    // Runs the task on the calling thread once that thread owns the dispatcher, waiting otherwise.
    private void execute(BaseTask task) {
        int flag = Apptimize.dispatchFlag;
        long id = Thread.currentThread().getId();
        boolean acquired = false;
        // With dispatchFlag 0 this loops until the task has run; with any other value it makes one
        // attempt and returns whether or not the task ran.
        while (true) {
            if (task != null) {
                try {
                    synchronized (lock) {
                        // Acquires when the caller is the worker, when nobody owns and no worker
                        // items are queued, or when the caller already owns; an owner calling
                        // runExclusive inside a task raises holdCount from 1 to 2 instead of
                        // blocking on itself.
                        if (id == this.workerThreadId.longValue() || this.ownerThreadId == null && this.asyncQueue.isEmpty() || this.ownerThreadId != null && this.ownerThreadId.longValue() == id) {
                            this.ownerThreadId = id;
                            this.holdCount++;
                            acquired = true;
                        }
                    }
                    // The looper thread serves main-thread requests on every pass, so an owner
                    // blocked in executeOnMainThread can finish and release instead of waiting
                    // forever on it.
                    if (this.looperThreadId == id) {
                        drainSyncQueue();
                    }
                    if (acquired) {
                        try {
                            if (DebugLog.tracer != null) {
                                DebugLog.tracer.begin(task);
                            }
                            task.run();
                            // Clearing task ends the outer loop once the finally has released the
                            // hold.
                            task = null;
                        } finally {
                            if (DebugLog.tracer != null) {
                                DebugLog.tracer.end();
                            }
                        }
                    } else {
                        synchronized (lock) {
                            // Waits only while another thread owns; the looper thread skips the
                            // wait when requests are pending so it drains them on the next pass.
                            if (this.ownerThreadId != null && this.ownerThreadId.longValue() != id && (this.looperThreadId != id || this.syncQueue.isEmpty())) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                } finally {
                    if (acquired) {
                        boolean last = false;
                        try {
                            synchronized (lock) {
                                // Only the outermost release frees the dispatcher: deferred tasks
                                // run while it is still owned, then the owner is cleared and
                                // waiters woken even if a deferred task throws.
                                if (--this.holdCount == 0) {
                                    last = true;
                                }
                            }
                            if (last) {
                                runDeferred();
                            }
                        } finally {
                            if (last) {
                                synchronized (lock) {
                                    this.ownerThreadId = null;
                                    lock.notifyAll();
                                }
                            }
                        }
                    }
                }
                if (flag == 0) {
                    continue;
                }
            }
            return;
        }
    }

    // Runs every pending synchronous request and wakes its waiter; returns how many ran.
    final int drainSyncQueue() {
        int count = 0;
        SyncRequest item;
        do {
            synchronized (lock) {
                item = null;
                if (!this.syncQueue.isEmpty()) {
                    item = this.syncQueue.poll();
                }
            }
            if (item != null) {
                count++;
                try {
                    // Each request is polled under lock but run outside it; the finally marks it
                    // done and notifies under the request's own monitor, so its waiter wakes even
                    // if the run throws.
                    ExecutorFactory.run(TAG, item.task);
                } finally {
                    synchronized (item) {
                        item.done = true;
                        item.notify();
                    }
                }
            }
        } while (item != null);
        return count;
    }

    /**
     * Polls until deferredQueue is empty, so tasks added while earlier ones run also run before it
     * returns; each goes through executeOnMainThread and blocks a caller off the main thread.
     */
    private void runDeferred() {
        BaseTask task;
        do {
            synchronized (lock) {
                task = this.deferredQueue.poll();
            }
            if (task != null) {
                executeOnMainThread(task);
            }
        } while (task != null);
    }

    // Runs the task directly on the main thread, otherwise hands it to the looper and blocks until it has run.
    private void executeOnMainThread(BaseTask task) {
        // ApptimizeUtils.isMainThread picks the direct path; the queued path uses the looper
        // field, which is the main looper unless none existed.
        if (ApptimizeUtils.isMainThread()) {
            try {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.begin(task);
                }
                task.run();
            } finally {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.end();
                }
            }
            return;
        }
        SyncRequest item = new SyncRequest(task);
        synchronized (lock) {
            this.syncQueue.add(item);
            // Wakes a looper thread waiting in execute or enqueue; the posted drainTask covers a
            // looper that is idle.
            lock.notifyAll();
        }
        new Handler(this.looper).post(this.drainTask);
        // done is set under this same monitor, so testing it before wait cannot miss an earlier
        // notify; on interrupt the caller logs and returns whether or not the task has run.
        synchronized (item) {
            try {
                if (!item.done) {
                    item.wait();
                }
            } catch (InterruptedException e) {
                Logger.error(TAG, STRINGS[3], e);
            }
        }
    }

    /**
     * These tasks only run later, when the outermost hold is released or after a worker item.
     */
    private void addDeferred(BaseTask task) {
        synchronized (lock) {
            this.deferredQueue.add(task);
            lock.notifyAll();
        }
    }

    // dispatch() runs the task on the calling thread in a (default), b and c, on the main thread in d; setEnabled sets a or b.
    public enum DispatchMode { a, b, c, d }

    // A task queued for the worker thread; done is set once it has run.
    static final class AsyncItem {
        final BaseTask task;
        /**
         * Read by enqueue without lock, hence volatile; set by the worker after the task runs.
         */
        volatile boolean done;

        AsyncItem(TaskDispatcher owner, BaseTask task) {
            this.task = task;
        }
    }

    // A task waiting to run on the main Looper; done is set (and the waiter notified) once it has run.
    static final class SyncRequest {
        /**
         * Guarded by this request's own monitor, both where it is set and where the caller waits.
         */
        boolean done;
        final BaseTask task;

        SyncRequest(BaseTask task) {
            this.task = task;
        }
    }
}
