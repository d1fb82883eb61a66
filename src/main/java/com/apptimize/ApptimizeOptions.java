/*
 * Host-app options passed to setup; setDeviceName returns this so calls chain, and the device name
 * stays null until set.
 */
package com.apptimize;

// Options the host app passes at setup.
public class ApptimizeOptions {
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
