/*
 * Registers "progress" and "max" on ProgressBar, each naming the int setter that
 * ModuleRegistry.add may hook.
 */
package com.apptimize;

import android.view.View;
import android.widget.ProgressBar;

/** Properties of progress bars. */
final class ProgressModule {
    private ProgressModule() {
    }

    static void register(ModuleRegistry registry) {
        // The getter returns the current progress boxed as an Integer. setValue converts the value
        // with toInt; a null value is ignored, leaving the bar unchanged.
        registry.add("progress", new ViewProperty<ProgressBar, Integer, Integer>(ProgressBar.class, "setProgress", int.class) {
            @Override
            public Object getValue(View view) {
                return ((ProgressBar) view).getProgress();
            }

            @Override
            public void setValue(View view, Object value) {
                if (!isNull(value)) {
                    ((ProgressBar) view).setProgress(toInt(value));
                }
            }
        });
        // Same pattern for the maximum; setProgress and setMax are separate properties, so their
        // order of application depends on the caller.
        registry.add("max", new ViewProperty<ProgressBar, Integer, Integer>(ProgressBar.class, "setMax", int.class) {
            @Override
            public Object getValue(View view) {
                return ((ProgressBar) view).getMax();
            }

            @Override
            public void setValue(View view, Object value) {
                if (!isNull(value)) {
                    ((ProgressBar) view).setMax(toInt(value));
                }
            }
        });
    }
}
