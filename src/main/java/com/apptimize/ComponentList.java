/*
 * Lists the segments for one view tracker, with the root segment placed first when the list is
 * built.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Segment> {
    final ViewTracker viewTracker;
    final Segment rootComponent;

    ComponentList(ViewTracker viewTracker, Segment rootComponent) {
        this.viewTracker = viewTracker;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
