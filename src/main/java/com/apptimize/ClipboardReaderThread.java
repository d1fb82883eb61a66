package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the primary clip on its own thread (the clipboard service wants a Looper thread). */
class ClipboardReaderThread extends Thread {
    private final Context context;
    private final AtomicReference<ClipData> out;

    ClipboardReaderThread(Context context, AtomicReference<ClipData> out) {
        this.context = context;
        this.out = out;
    }

    @Override
    public void run() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                out.set(clipboardManager.getPrimaryClip());
            }
        } catch (SecurityException | NullPointerException e) {
            out.set(null);
        }
    }
}
