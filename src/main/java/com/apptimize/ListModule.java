/*
 * Registers a "dividerHeight" property on ListViews, an int in pixels; reading returns the current
 * height.
 */
package com.apptimize;

import android.view.View;
import android.widget.ListView;

/** Properties of list views. */
final class ListModule {
    private ListModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add("dividerHeight", new ViewProperty<ListView, Integer, Integer>(ListView.class, "setDividerHeight", int.class) {
            @Override
            public Object getValue(View view) {
                return ((ListView) view).getDividerHeight();
            }

            @Override
            public void setValue(View view, Object value) {
                // A value isNull accepts keeps the current divider height; other values go through
                // toInt first.
                if (!isNull(value)) {
                    ((ListView) view).setDividerHeight(toInt(value));
                }
            }
        });
    }
}
