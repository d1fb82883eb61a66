package com.apptimize;

class FirstProcessedListener implements Apptimize.OnExperimentsProcessedListener {
    FirstProcessedListener() {
    }

    @Override
    public void onExperimentsProcessed() {
        boolean notify = Apptimize.experimentsProcessed.getAndSet(true) ? false : true;
        if (notify) {
            Apptimize.logExperimentsProcessed();
        }
    }
}
