/*
 * Node of one tracked view: beyond ComponentNode it covers state refresh and child rebuilding,
 * locking of its component, subtree collection, binding changes and start/stop dispatch.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/** The node of one tracked View. */
public interface ViewNode extends ComponentNode {
    void update();

    void setComponent(ComponentNode component, Integer index);

    void lock();

    void refresh();

    void reattach();

    void collectNodes(Set<ComponentNode> nodes);

    void onBindingChanged(ViewProperty<?, ?, ?> property, Method setter);

    void dispatchStart();

    void dispatchStop();
}
