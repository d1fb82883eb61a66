package com.apptimize;

class uf implements Apptimize.OnExperimentsProcessedListener {
    uf() {
    }

    @Override
    public void onExperimentsProcessed() {
        boolean notify = Apptimize.A.getAndSet(true) ? false : true;
        if (notify) {
            Apptimize.e();
        }
    }
}
