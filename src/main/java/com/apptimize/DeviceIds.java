package com.apptimize;

/** Device identity stored in every ConfigEvent. */
final class DeviceIds {
    private DeviceIds() {
    }

    static String get() {
        return Bootstrapper.getDeviceId();
    }
}
