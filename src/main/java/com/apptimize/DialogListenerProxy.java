/*
 * Method hook for calls on Dialog objects: it finds the dialog's View through ViewLocator and
 * reports it to each listener registered on the shared WindowHooks. When the receiver is not a
 * Dialog, it logs a warning instead.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Method;

class DialogListenerProxy extends MethodHook {

    private static final String logFormat = decode("");

    final WindowHooks windowHooks;

    DialogListenerProxy(final WindowHooks windowHooks) {
        this.windowHooks = windowHooks;
    }

    @Override public void invoke(final Method method, final Object proxy, final Object[] args) {
        // Read once before the loop, so a change to loopStop during dispatch does not affect this
        // call.
        final boolean stop = Config.loopStop;
        if (!(proxy instanceof Dialog)) {
            Logger.warn(WindowHooks.TAG, String.format(logFormat, proxy));
        } else {
            final View view = ViewLocator.findView(proxy);

            for (ViewEventListener listener : windowHooks.listeners) {
                listener.onEvent(new ViewTarget(proxy, null), view);
                if (stop) {
                    break;
                }
            }
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys picked by index mod 5, so index 7 reuses the
        // key of index 2; the result is interned, and applying it twice returns the input.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
