package com.apptimize;

import android.app.Activity;

/**
 * LifecycleListener wrapper which guards calls to state changing methods
 */
class ConditionalLifecycle implements LifecycleListener
{
    /** Determines whether or not to let through calls to the wrapped
     * handler
     */
    private final ProcessStateCache guard;

    /**
     * Handler wrapped by this object
     */
    private final LifecycleListener delegate;

    public ConditionalLifecycle(ProcessStateCache guard,
                                LifecycleListener handler)
    {
        this.guard = guard;
        this.delegate = handler;
    }

    @Override
    public void onBackground()
    {
        // Skip the call while the guard is set
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onBackground();

        // The guard became set during the call
        if (guard != null && guard.isEnabled()) {
            Apptimize.logDiagnosticsEnabled();
        }
    }

    @Override
    public void onForeground(Activity activity)
    {
        // Skip the call while the guard is set
        if (guard != null && guard.isEnabled()) {
            return;
        }
        delegate.onForeground(activity);
        if (guard != null && guard.isEnabled()) {
            Apptimize.logDiagnosticsEnabled();
        }
    }

    @Override
    public void onLaunch(Activity activity)
    {
        // Skip the call while the guard is set
        if (guard != null && guard.isEnabled()) {
            return;
        }
        delegate.onLaunch(activity);
        if (guard != null && guard.isEnabled()) {
            Apptimize.logDiagnosticsEnabled();
        }
    }
}
