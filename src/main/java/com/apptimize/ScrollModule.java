/*
 * Registers the ScrollView property "fillViewport". Reading it returns the view's current flag;
 * writing it sets the flag.
 */
package com.apptimize;

import android.view.View;
import android.widget.ScrollView;

/** Properties of scroll views. */
final class ScrollModule {
    private ScrollModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add("fillViewport", new ViewProperty<ScrollView, Boolean, Boolean>(ScrollView.class, "setFillViewport", boolean.class) {
            @Override
            public Object getValue(View view) {
                return ((ScrollView) view).isFillViewport();
            }

            // isNull is checked first, so a value for which it holds turns the flag off and
            // toBoolean only sees other values.
            @Override
            public void setValue(View view, Object value) {
                ((ScrollView) view).setFillViewport(!isNull(value) && toBoolean(value));
            }
        });
    }
}
