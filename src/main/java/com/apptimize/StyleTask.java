package com.apptimize;

import java.util.List;

/** Applies the view-change groups of a live-preview "apply" command to every tracked root. */
class StyleTask extends BaseTask {
    final StylesUpdateTask outer;

    StyleTask(StylesUpdateTask outer) {
        this.outer = outer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        ViewTracker tracker = outer.viewTracker;
        if (outer.styleVersion != null && !outer.styleVersion.equals(tracker.deviceInfo.getOrientation())) {
            // rotated since the command came: the preview sends the groups again
            return;
        }
        tracker.deviceInfo.update((List<ConfigGroup>) outer.styles);
        for (TreeNode node : tracker.getAllNodes()) {
            node.applySettings(tracker.deviceInfo);
        }
        tracker.syncSession();
    }
}
