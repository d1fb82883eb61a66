package com.apptimize;

import java.util.Collections;

/** Re-evaluates the config when the user's group membership changed. */
public class GroupChangeListener {
    private final ExperimentManager manager;

    GroupChangeListener(ExperimentManager manager) {
        this.manager = manager;
    }

    public void onGroupsChanged() {
        manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
