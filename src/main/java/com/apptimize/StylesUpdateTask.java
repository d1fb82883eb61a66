/*
 * Posts a StyleTask built from this task to the tracker's event bus, so the style version and
 * style list reach it through this task's fields.
 */
package com.apptimize;

import java.util.List;

class StylesUpdateTask extends BaseTask {
    final ViewTracker viewTracker;
    final Integer styleVersion;
    final List styles;

    StylesUpdateTask(ViewTracker viewTracker, Integer styleVersion, List styles) {
        this.viewTracker = viewTracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        this.viewTracker.eventBus.post(new StyleTask(this));
    }
}
