/*
 * Registers "orientation" and "gravity" properties on LinearLayouts, both read and written as
 * ints; a value isNull accepts leaves the view unchanged.
 */
package com.apptimize;

import android.view.View;
import android.widget.LinearLayout;

/** Properties of layouts. */
final class LayoutModule {
    private LayoutModule() {
    }

    static void register(ModuleRegistry registry) {
        // Values are LinearLayout's constants, 0 for HORIZONTAL and 1 for VERTICAL; toInt turns
        // the incoming value into that int.
        registry.add("orientation", new ViewProperty<LinearLayout, Integer, Integer>(LinearLayout.class, "setOrientation", int.class) {
            @Override
            public Object getValue(View view) {
                return ((LinearLayout) view).getOrientation();
            }

            @Override
            public void setValue(View view, Object value) {
                if (!isNull(value)) {
                    ((LinearLayout) view).setOrientation(toInt(value));
                }
            }
        });
        // Gravity is a bit mask of Gravity flags, so a combined value such as CENTER_HORIZONTAL |
        // TOP is read and set as one int.
        registry.add("gravity", new ViewProperty<LinearLayout, Integer, Integer>(LinearLayout.class, "setGravity", int.class) {
            @Override
            public Object getValue(View view) {
                return ((LinearLayout) view).getGravity();
            }

            @Override
            public void setValue(View view, Object value) {
                if (!isNull(value)) {
                    ((LinearLayout) view).setGravity(toInt(value));
                }
            }
        });
    }
}
