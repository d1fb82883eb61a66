package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A node of a tracked view tree that children resolve their state and path against. */
public interface ComponentNode {
    ViewState getState();

    /** The path of this node; a new mutable list on each call. */
    List<Segment> getComponents();

    JSONObject toJson() throws JSONException;

    /** Unbinds the nodes of this subtree that are not in {@code live}. */
    void notifyChanged(boolean forced, Set<ComponentNode> live);
}
