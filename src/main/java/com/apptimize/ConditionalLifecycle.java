package com.apptimize;

import android.app.Activity;

/**
 * LifecycleHandler wrapper which guards calls to state changing methods
 */
class ConditionalLifecycle implements LifecycleHandler
{
    /** Determines whether or not to let through calls to the wrapped
     * handler
     */
    private final ProcessStateCache guard;

    /**
     * Handler wrapped by this object
     */
    private final LifecycleHandler delegate;

    public ConditionalLifecycle(ProcessStateCache guard,
                                LifecycleHandler handler)
    {
        this.guard = guard;
        this.delegate = handler;
    }

    @Override
    public void onIdle()
    {
        // Skip the call while the guard is set
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onIdle();

        // The guard became set during the call
        if (guard != null && guard.isEnabled()) {
            StateNotifier.notifyChange();
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Skip the call while the guard is set
        if (guard != null && guard.isEnabled()) {
            return;
        }
        delegate.onActivityStarted(activity);
        if (guard != null && guard.isEnabled()) {
            StateNotifier.notifyChange();
        }
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        // Skip the call while the guard is set
        if (guard != null && guard.isEnabled()) {
            return;
        }
        delegate.onActivityCreated(activity);
        if (guard != null && guard.isEnabled()) {
            StateNotifier.notifyChange();
        }
    }
}
