package com.apptimize;

import java.util.Map;

import org.json.JSONException;

public class ug implements pe {
    private static final String[] g;
    static final String d;
    private final m c;
    private b2 f;
    private p5 b;
    an e;
    private boolean a;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] strings = new String[10];
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < length);
            strings[index] = new String(chars).intern();
        }
        g = strings;
        d = ug.class.getSimpleName();
    }

    public ug(v7 context, b2 configSource, boolean sandboxed) {
        this.c = new m(this, context, configSource);
        this.f = configSource;
        this.a = sandboxed;
        this.c.a(m.i, new bf(this, this.f));
        this.c.a(m.i, new cz(this, this.f));
        try {
            String name = sandboxed ? g[8] + getClass().getName() : g[6] + getClass().getName();
            this.b = new u9(this).a(g[7], ug.class.getDeclaredMethod("", new Class[]{Map.class})).a(name).a(this.f.d());
        } catch (NoSuchMethodException e) {
            tv.i(d, g[9], e);
        }
        e();
    }

    @Override
    public long b() {
        try {
            if (this.e == null) {
                return 334071097L;
            }
            return di.a(ac.b(this.e.b()));
        } catch (JSONException e) {
            tv.g(d, g[2], e);
            this.f.f().a(ph.k, e);
            return 0L;
        }
    }

    @Override
    public void e() {
        this.c.b();
    }

    @Override
    public void d() {
        this.c.d();
    }

    @Override
    public void c() {
        this.b.b(b());
    }

    void f() {
        if (this.f.d().h()) {
            this.c.a(50L);
        }
    }

    void g() {
        this.c.a(g[5]);
    }

    protected synchronized an a() {
        return this.e;
    }

    private synchronized void a(Map<Object, Object> map) {
        try {
            this.e = an.a(ac.a(map), this.f);
        } catch (JSONException e) {
            tv.f(d, g[1], e);
            this.f.f().a(ph.k, e);
        } catch (eo e) {
            tv.f(d, g[0], e);
            this.f.f().a(ph.k, e);
        }
    }

    protected synchronized void a(an experiments) {
        this.e = experiments;
        try {
            Map map = ac.b(this.e.b());
            this.b.b(g[3], b(), map);
        } catch (JSONException e) {
            tv.f(d, g[4], e);
            this.f.f().a(ph.k, e);
        }
    }
}
