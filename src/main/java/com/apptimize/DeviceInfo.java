package com.apptimize;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The device state (orientation) and the view-change groups in force; roots build their state from it. */
class DeviceInfo {
    private volatile List<ConfigGroup> groups = Collections.emptyList();

    static DeviceInfo current() {
        return new DeviceInfo();
    }

    /** The current orientation (Configuration.ORIENTATION_*). */
    Integer getOrientation() {
        return Resources.getSystem().getConfiguration().orientation;
    }

    void update(List<ConfigGroup> groups) {
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    }

    List<ConfigGroup> getGroups() {
        return groups;
    }
}
