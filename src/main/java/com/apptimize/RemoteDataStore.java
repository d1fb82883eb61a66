package com.apptimize;

/**
 * Pre-processing step that loads the remote data of a config before its evaluation.
 * Nothing is fetched ahead here: each step goes on with the callback.
 */
public class RemoteDataStore implements BitmapLoader {
    @Override
    public void load(ExperimentSpec spec, BaseTask callback) {
        loadSync(spec, callback);
    }

    @Override
    public void loadSync(ExperimentSpec spec, BaseTask callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
