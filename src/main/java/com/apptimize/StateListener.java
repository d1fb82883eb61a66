/*
 * Declares callbacks for clearing, for an event with two scopes, and for a state update with a
 * callback.
 */
package com.apptimize;

public interface StateListener {
    void onClear();

    void onEvent(Scope scope, Scope otherScope, Event event);

    void onUpdate(boolean state, Callback callback);
}
