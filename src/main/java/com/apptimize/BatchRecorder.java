package com.apptimize;

/** Last visitor of the result chain: adds each variant taken to the dispatch batch. */
class BatchRecorder extends NodeCheck {
    private final DispatchBatch batch;
    CompositeFilter compositeFilter;

    BatchRecorder(DispatchBatch batch) {
        this.batch = batch;
    }

    @Override
    boolean check(Node n) {
        if (!(n instanceof Variant) || !passesAll(n, compositeFilter)) {
            return false;
        }
        batch.add(n);
        return true;
    }
}
