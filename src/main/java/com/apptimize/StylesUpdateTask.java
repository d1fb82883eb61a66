package com.apptimize;

import java.util.List;

class StylesUpdateTask extends BaseTask {
    final ViewTracker viewTracker;
    final Integer styleVersion;
    final List styles;

    StylesUpdateTask(ViewTracker viewTracker, Integer num, List list) {
        this.viewTracker = viewTracker;
        this.styleVersion = num;
        this.styles = list;
    }

    @Override
    public void run() {
        this.viewTracker.eventBus.post(new StyleTask(this));
    }
}
