package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class uh {
    private static uh k;
    private static final String[] p;
    public static hp j;
    private static final Object c;
    private static final String d;
    private HandlerThread m;
    private Looper l;
    private Long g = null;
    private ik i = new lj(this);
    Long n = null;
    boolean h = false;
    private long e;
    private int o = 0;
    private final Queue<en> b = new ConcurrentLinkedQueue<>();
    private final Queue<ik> f = new ConcurrentLinkedQueue<>();
    private final Queue<bl> a = new ConcurrentLinkedQueue<>();

    // Decodes the XOR-obfuscated string table.
    static {
        String[] strings = new String[4];
        String[] encoded = {"", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int position = 0;
            do {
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
            } while (position < length);
            strings[index] = new String(chars).intern();
        }
        p = strings;
        j = hp.a;
        d = uh.class.getSimpleName();
        c = new Object();
    }

    private uh() {
        this.l = Looper.getMainLooper();
        if (this.l == null) {
            this.m = new HandlerThread(p[1]);
            this.m.start();
            this.l = this.m.getLooper();
        }
        this.e = this.l.getThread().getId();
    }

    public static void a(boolean enabled) {
        j = enabled ? hp.a : hp.b;
    }

    public static void b(ik task) {
        if (j != hp.d) {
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

    public static void e(ik task) {
        f().b(task, 0);
    }

    public static void a(ik task, int budget) {
        f().b(task, budget);
    }

    public static void h(ik task) {
        f().d(task);
    }

    public static void g(ik task) {
        f().a(task);
    }

    public static void f(ik task) {
        f().c(task);
    }

    private static uh f() {
        synchronized (c) {
            if (k == null) {
                k = new uh();
                k.a();
            }
        }
        return k;
    }

    private long g() {
        return this.n;
    }

    // Starts the worker thread and waits until it signals the latch.
    private void a() {
        CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new lr(this, latch));
        thread.setName(d);
        thread.setPriority(9);
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            tv.m(d, p[0] + e);
        }
    }

    // Worker loop: runs queued asynchronous tasks while the worker owns the dispatcher.
    final void d() {
        int flag = Apptimize.k;
        while (this.h) {
            try {
                bl item = null;
                synchronized (c) {
                    if (!this.a.isEmpty() && (this.g == null || this.g.longValue() == this.n.longValue())) {
                        this.g = this.n;
                        this.o = 1;
                        item = this.a.poll();
                    } else if (this.a.isEmpty() && this.g != null && this.g.longValue() == this.n.longValue()) {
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
                    vy.a(d, item.a);
                    item.b = true;
                    c();
                }
            } catch (Exception e) {
                tv.i(d, p[2], e);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    // Queues the task for the worker; on the looper thread, services synchronous requests while waiting.
    private void b(ik task, int budget) {
        int flag = Apptimize.k;
        bl item = new bl(this, task);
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
                budget -= e();
            } while (flag == 0);
        }
    }

    // Runs the task on the calling thread once that thread owns the dispatcher, waiting otherwise.
    private void d(ik task) {
        int flag = Apptimize.k;
        long id = Thread.currentThread().getId();
        boolean acquired = false;
        while (true) {
            if (task != null) {
                try {
                    synchronized (c) {
                        if (id == this.n.longValue() || this.g == null && this.a.isEmpty() || this.g != null && this.g.longValue() == id) {
                            this.g = id;
                            this.o++;
                            acquired = true;
                        }
                    }
                    if (this.e == id) {
                        e();
                    }
                    if (acquired) {
                        try {
                            if (ga.g != null) {
                                ga.g.a(task);
                            }
                            task.run();
                            task = null;
                        } finally {
                            if (ga.g != null) {
                                ga.g.a();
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
    final int e() {
        int count = 0;
        en item;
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
                    vy.a(d, item.b);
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
        ik task;
        do {
            synchronized (c) {
                task = this.f.poll();
            }
            if (task != null) {
                a(task);
            }
        } while (task != null);
    }

    // Runs the task directly when et.b() holds, otherwise hands it to the looper and blocks until it has run.
    private void a(ik task) {
        if (et.b()) {
            try {
                if (ga.g != null) {
                    ga.g.e(task);
                }
                task.run();
            } finally {
                if (ga.g != null) {
                    ga.g.a();
                }
            }
            return;
        }
        en item = new en(task);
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
                tv.c(d, p[3], e);
            }
        }
    }

    private void c(ik task) {
        synchronized (c) {
            this.f.add(task);
            c.notifyAll();
        }
    }
}
