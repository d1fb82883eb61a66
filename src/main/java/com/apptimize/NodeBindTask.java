/*
 * Applies the tracker's device info settings to the tracker's nodes in turn, reaching the tracker
 * through the ApplySettingsTask that was passed in.
 */
package com.apptimize;

import java.util.Iterator;

class NodeBindTask extends BaseTask {
    final ApplySettingsTask settings;

    NodeBindTask(ApplySettingsTask applySettingsTask) {
        this.settings = applySettingsTask;
    }

    @Override
    public void run() {
        // Read once before the loop. When set, only the first node is handled.
        boolean stop = ViewTracker.controlFlag;
        for (Iterator iterator = this.settings.viewTracker.getAllNodes().iterator(); iterator.hasNext();) {
            TreeNode treeNode = (TreeNode) iterator.next();
            treeNode.applySettings(this.settings.viewTracker.deviceInfo);
            if (stop) {
                return;
            }
        }
    }
}
