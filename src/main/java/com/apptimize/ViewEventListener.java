package com.apptimize;

import android.view.View;

/**
 * Receives tracked-target events, either with the related view or without one.
 */
public interface ViewEventListener
{
    void onEvent(TrackedTarget event, View view);

    void onEvent(TrackedTarget event);
}
