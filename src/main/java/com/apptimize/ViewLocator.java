/*
 * Maps a window owner to its root view: a dialog's decor view, a popup's content root, or a view's
 * root, with null for a dialog without a window, a popup without content, or any other type.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

/** Finds the root view of a window owner. */
final class ViewLocator {
    private ViewLocator() {
    }

    static View findView(Object windowOwner) {
        if (windowOwner instanceof Dialog) {
            Dialog dialog = (Dialog) windowOwner;
            return dialog.getWindow() == null ? null : dialog.getWindow().getDecorView();
        }
        if (windowOwner instanceof PopupWindow) {
            View content = ((PopupWindow) windowOwner).getContentView();
            return content == null ? null : content.getRootView();
        }
        if (windowOwner instanceof View) {
            return ((View) windowOwner).getRootView();
        }
        return null;
    }
}
