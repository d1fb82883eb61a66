/*
 * Forwards each StateListener callback to the ExperimentManager: a clear schedules a refresh, an
 * event merges the from and to scopes without passing the event on, and an update reloads state
 * with its pending flag and callback.
 */
package com.apptimize;

/** Passes the sync manager's state changes to the experiment manager. */
class StateChangeListener implements StateListener {
    private final ExperimentManager manager;

    StateChangeListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClear() {
        manager.scheduleRefresh();
    }

    @Override
    public void onEvent(Scope from, Scope to, Event event) {
        manager.mergeState(from, to);
    }

    @Override
    public void onUpdate(boolean pending, Callback results) {
        manager.reloadState(pending, results);
    }
}
