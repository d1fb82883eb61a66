package com.apptimize;

/** Source of changes of the pending-flush count. */
public interface Flusher {
    void addPendingCountListener(PendingCountListener listener);
}
