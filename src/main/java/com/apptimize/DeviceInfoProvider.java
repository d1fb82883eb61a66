package com.apptimize;

import java.util.List;

/**
 * Device side of the evaluation: the settings each evaluation runs with. It takes the
 * variants of a result pass but keeps nothing of them.
 */
public class DeviceInfoProvider implements Dispatcher {
    /** Settings of the evaluation. */
    Settings getSettings() {
        return Settings.evaluationMode;
    }

    @Override
    public void dispatch(List<?> items) {
    }
}
