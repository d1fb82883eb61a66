package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device side of the evaluation: the settings each evaluation runs with, and the variants
 * the last pass found eligible on this device.
 */
public class DeviceInfoProvider implements Dispatcher {
    private final Settings settings;
    private volatile List<Object> eligible = Collections.emptyList();

    public DeviceInfoProvider() {
        this(Settings.evaluationMode);
    }

    public DeviceInfoProvider(Settings settings) {
        this.settings = settings;
    }

    /** Settings of the evaluation. */
    Settings a() {
        return settings;
    }

    @Override
    public void dispatch(List<?> items) {
        eligible = Collections.unmodifiableList(new ArrayList<Object>(items));
    }

}
