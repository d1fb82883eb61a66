package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class TaskDispatcher {
    private static TaskDispatcher k;
    private static final String[] p;
    public static DispatchMode j;
    private static final Object c;
    private static final String d;
    private HandlerThread m;
    private Looper l;
    private Long g = null;
    private BaseTask i = new QueueDrainTask(this);
    Long sequence = null;
    boolean started = false;
    private long e;
    private int o = 0;
    private final Queue<SyncRequest> b = new ConcurrentLinkedQueue<>();
    private final Queue<BaseTask> f = new ConcurrentLinkedQueue<>();
    private final Queue<AsyncItem> a = new ConcurrentLinkedQueue<>();

    // Decodes the XOR-obfuscated string table.
    static {
        String[] strings = new String[4];
        String[] encoded = {"", "", "", ""};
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
        p = strings;
        j = DispatchMode.a;
        d = TaskDispatcher.class.getSimpleName();
        c = new Object();
    }

    private TaskDispatcher() {
        this.l = Looper.getMainLooper();
        if (this.l == null) {
            this.m = new HandlerThread(p[1]);
            this.m.start();
            this.l = this.m.getLooper();
        }
        this.e = this.l.getThread().getId();
    }

    public static void a(boolean enabled) {
        j = enabled ? DispatchMode.a : DispatchMode.b;
    }

    public static void dispatch(BaseTask task) {
        if (j != DispatchMode.d) {
            h(task);
            if (Apptimize.k == 0) {
                return;
            }
        }
        g(task);
    }

    public static long b() {
        return f().g();
    }

    public static void enqueueAsync(BaseTask task) {
        f().b(task, 0);
    }

    public static void a(BaseTask task, int budget) {
        f().b(task, budget);
    }

    public static void h(BaseTask task) {
        f().d(task);
    }

    public static void g(BaseTask task) {
        f().a(task);
    }

    public static void postAsync(BaseTask task) {
        f().c(task);
    }

    private static TaskDispatcher f() {
        synchronized (c) {
            if (k == null) {
                k = new TaskDispatcher();
                k.a();
            }
        }
        return k;
    }

    private long g() {
        return this.sequence;
    }

    // Starts the worker thread and waits until it signals the latch.
    private void a() {
        CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new ThreadStartTask(this, latch));
        thread.setName(d);
        thread.setPriority(9);
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.verbose(d, p[0] + e);
        }
    }

    // Worker loop: runs queued asynchronous tasks while the worker owns the dispatcher.
    final void runWorkerLoop() {
        int flag = Apptimize.k;
        while (this.started) {
            try {
                AsyncItem item = null;
                synchronized (c) {
                    if (!this.a.isEmpty() && (this.g == null || this.g.longValue() == this.sequence.longValue())) {
                        this.g = this.sequence;
                        this.o = 1;
                        item = this.a.poll();
                    } else if (this.a.isEmpty() && this.g != null && this.g.longValue() == this.sequence.longValue()) {
                        this.g = null;
                        this.o = 0;
                        c.notifyAll();
                        if (flag != 0) {
                            c.wait();
                        }
                    } else {
                        c.wait();
                    }
                }
                if (item != null) {
                    ExecutorFactory.run(d, item.a);
                    item.b = true;
                    c();
                }
            } catch (Exception e) {
                Logger.error(d, p[2], e);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    // Queues the task for the worker; on the looper thread, services synchronous requests while waiting.
    private void b(BaseTask task, int budget) {
        int flag = Apptimize.k;
        AsyncItem item = new AsyncItem(this, task);
        synchronized (c) {
            this.a.add(item);
            c.notifyAll();
        }
        if (budget > 0) {
            long id = Thread.currentThread().getId();
            if (this.e != id) {
                return;
            }
            do {
                if (budget <= 0 || item.b) {
                    return;
                }
                synchronized (c) {
                    if (!item.b && this.b.isEmpty()) {
                        try {
                            c.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                budget -= drainSyncQueue();
            } while (flag == 0);
        }
    }

    // Runs the task on the calling thread once that thread owns the dispatcher, waiting otherwise.
    private void d(BaseTask task) {
        int flag = Apptimize.k;
        long id = Thread.currentThread().getId();
        boolean acquired = false;
        while (true) {
            if (task != null) {
                try {
                    synchronized (c) {
                        if (id == this.sequence.longValue() || this.g == null && this.a.isEmpty() || this.g != null && this.g.longValue() == id) {
                            this.g = id;
                            this.o++;
                            acquired = true;
                        }
                    }
                    if (this.e == id) {
                        drainSyncQueue();
                    }
                    if (acquired) {
                        try {
                            if (DebugLog.tracer != null) {
                                DebugLog.tracer.begin(task);
                            }
                            task.run();
                            task = null;
                        } finally {
                            if (DebugLog.tracer != null) {
                                DebugLog.tracer.end();
                            }
                        }
                    } else {
                        synchronized (c) {
                            if (this.g != null && this.g.longValue() != id && (this.e != id || this.b.isEmpty())) {
                                try {
                                    c.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                } finally {
                    if (acquired) {
                        boolean last = false;
                        try {
                            synchronized (c) {
                                if (--this.o == 0) {
                                    last = true;
                                }
                            }
                            if (last) {
                                c();
                            }
                        } finally {
                            if (last) {
                                synchronized (c) {
                                    this.g = null;
                                    c.notifyAll();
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
            synchronized (c) {
                item = null;
                if (!this.b.isEmpty()) {
                    item = this.b.poll();
                }
            }
            if (item != null) {
                count++;
                try {
                    ExecutorFactory.run(d, item.b);
                } finally {
                    synchronized (item) {
                        item.a = true;
                        item.notify();
                    }
                }
            }
        } while (item != null);
        return count;
    }

    private void c() {
        BaseTask task;
        do {
            synchronized (c) {
                task = this.f.poll();
            }
            if (task != null) {
                a(task);
            }
        } while (task != null);
    }

    // Runs the task directly on the main thread, otherwise hands it to the looper and blocks until it has run.
    private void a(BaseTask task) {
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
        synchronized (c) {
            this.b.add(item);
            c.notifyAll();
        }
        new Handler(this.l).post(this.i);
        synchronized (item) {
            try {
                if (!item.a) {
                    item.wait();
                }
            } catch (InterruptedException e) {
                Logger.error(d, p[3], e);
            }
        }
    }

    private void c(BaseTask task) {
        synchronized (c) {
            this.f.add(task);
            c.notifyAll();
        }
    }

    // dispatch() runs the task on the calling thread in a (default), b and c, on the main thread in d; a(boolean) sets a or b.
    public enum DispatchMode { a, b, c, d }

    // A task queued for the worker thread; b is set once it has run.
    static final class AsyncItem {
        final BaseTask a;
        volatile boolean b;

        AsyncItem(TaskDispatcher owner, BaseTask task) {
            this.a = task;
        }
    }

    // A task waiting to run on the main Looper; a is set (and the waiter notified) once it has run.
    static final class SyncRequest {
        boolean a;
        final BaseTask b;

        SyncRequest(BaseTask task) {
            this.b = task;
        }
    }
}
