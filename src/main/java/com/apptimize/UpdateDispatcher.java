package com.apptimize;

/** Runs the actions of the items that apply to a node. */
class UpdateDispatcher {
    void dispatch(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
