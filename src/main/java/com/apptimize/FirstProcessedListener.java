/*
 * Logs the first processing of experiments only once. The atomic getAndSet lets just the first
 * callback through, across all threads.
 */
package com.apptimize;

class FirstProcessedListener implements Apptimize.OnExperimentsProcessedListener {
    FirstProcessedListener() {
    }

    @Override
    public void onExperimentsProcessed() {
        if (!Apptimize.experimentsProcessed.getAndSet(true)) {
            Apptimize.logExperimentsProcessed();
        }
    }
}
