package com.apptimize;

import android.view.View;

/** Relays touch events to a ViewTracker object
 */
class ViewEventForwarder implements ViewEventListener
{
    final ViewTracker viewTracker;

    private ViewEventForwarder(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onEvent(TrackedTarget event, View view)
    {
        ViewTracker.attachTarget(viewTracker, event, view);
    }

    @Override
    public void onEvent(TrackedTarget event)
    {
        ViewTracker.detachTarget(viewTracker, event);
    }

    // The second argument only selects this constructor and is not used
    ViewEventForwarder(ViewTracker viewTracker, Object ignored) {
        this(viewTracker);
    }
}
