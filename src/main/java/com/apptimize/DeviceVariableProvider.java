package com.apptimize;

/**
 * Pre-processing step that supplies the device values to the evaluation. The provider
 * keeps them at hand, so both steps go straight on.
 */
class DeviceVariableProvider implements BitmapLoader {
    private final DeviceInfoProvider provider;

    DeviceVariableProvider(DeviceInfoProvider provider) {
        this.provider = provider;
    }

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
