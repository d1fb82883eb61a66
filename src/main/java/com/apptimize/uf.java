package com.apptimize;

class uf implements Apptimize.OnExperimentsProcessedListener {
    final /* synthetic */ kc this$1;

    uf(kc outer) {
        this.this$1 = outer;
    }

    @Override
    public void onExperimentsProcessed() {
        boolean notify = Apptimize.A.getAndSet(true) ? false : true;
        if (notify) {
            Apptimize.e();
        }
    }
}
