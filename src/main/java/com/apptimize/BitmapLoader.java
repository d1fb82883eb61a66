package com.apptimize;

/**
 * A config preprocessor run before a config is applied (images, remote data, device values).
 * Each step must run the callback when it is done.
 */
public interface BitmapLoader {
    /** Prepares the spec asynchronously, then runs the callback. */
    void load(ExperimentSpec spec, BaseTask callback);

    /** Prepares the spec from what is already at hand (no network), then runs the callback. */
    void loadSync(ExperimentSpec spec, BaseTask callback);
}
