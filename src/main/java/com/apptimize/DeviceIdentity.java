package com.apptimize;

import android.content.Context;

/** The device's name and id saved into the stored ConfigEvent. */
public class DeviceIdentity {
    private final Context context;

    public DeviceIdentity(Context context) {
        this.context = context;
    }

    /** Device name: manufacturer and model. */
    public String getDeviceName() {
        return ApptimizeUtils.getDeviceManufacturerModel();
    }

    /** Stable device id. */
    public String getDeviceId() {
        return Bootstrapper.getDeviceId();
    }
}
