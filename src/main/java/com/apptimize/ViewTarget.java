package com.apptimize;

/** A dialog or popup window as a tracked root; equal when the window object is the same. */
class ViewTarget implements TrackedTarget {
    private final Object target;

    ViewTarget(Object target, Object unused) {
        this.target = target;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ViewTarget && ((ViewTarget) other).target == target;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target);
    }
}
