package com.apptimize;

import java.lang.reflect.Method;

/** Debug log of the app's own writes to bound properties. */
final class BindingTracer {
    private static final String TAG = BindingTracer.class.getSimpleName();

    private BindingTracer() {
    }

    static void trace(ViewProperty<?, ?, ?> property, Method setter) {
        Logger.debug(TAG, "app wrote " + property.getName() + " through " + setter);
    }
}
