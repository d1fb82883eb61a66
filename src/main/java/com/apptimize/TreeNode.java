package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The root of an activity, window or pager page: owns the ViewNode subtree of its root view. */
class TreeNode implements ComponentNode {
    private static final String TAG = TreeNode.class.getSimpleName();

    private final List<Segment> path;
    private final List<Segment> fragments = new ArrayList<>();
    private final ViewNode root;
    private ViewState state;

    private TreeNode(View rootView, Integer rootIndex, boolean lockRoot, List<Segment> path, DeviceInfo info, Config config) {
        this.path = path;
        this.state = ViewState.forRoot(info, path, fragments);
        this.root = rootView == null ? null : config.createNode(rootView, this, rootIndex);
        if (root != null && lockRoot) {
            root.lock();
        }
    }

    static TreeNode forActivity(Activity activity, DeviceInfo info, Config config) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        return new TreeNode(decor, null, false, config.getTracker().getActivityPath(activity), info, config);
    }

    static TreeNode forTarget(TrackedTarget target, Activity activity, View root, DeviceInfo info, Config config) {
        return new TreeNode(root, null, false, ViewTracker.getFragmentPath(config.getTracker(), activity, target), info, config);
    }

    static TreeNode forView(Object owner, View root, Integer rootIndex, DeviceInfo info, Config config) {
        return new TreeNode(root, rootIndex, true, ViewTracker.getObjectPath(config.getTracker(), owner, rootIndex), info, config);
    }

    /** Rebuilds the root state from the device info and updates the subtree. */
    void applySettings(DeviceInfo info) {
        state = ViewState.forRoot(info, path, fragments);
        if (root != null) {
            root.refresh();
            root.reattach();
        }
    }

    /** Adds a pager page shown in this root: the groups addressed to the page apply in the subtree. */
    void bindFragment(Segment fragment, DeviceInfo info) {
        if (!fragments.contains(fragment)) {
            fragments.add(fragment);
        }
        applySettings(info);
    }

    /** Runs the start (shown) or stop (hidden) items of every node. */
    void dispatchEvent(boolean start) {
        if (root == null) {
            return;
        }
        Set<ComponentNode> nodes = new HashSet<>();
        nodes.add(root);
        root.collectNodes(nodes);
        for (ComponentNode node : nodes) {
            if (start) {
                ((ViewNode) node).dispatchStart();
            } else {
                ((ViewNode) node).dispatchStop();
            }
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<Segment> getComponents() {
        return new ArrayList<>(path);
    }

    @Override
    public JSONObject toJson() {
        try {
            return root == null ? new JSONObject() : root.toJson();
        } catch (JSONException e) {
            Logger.error(TAG, "tree not serialized", e);
            return new JSONObject();
        }
    }

    @Override
    public void notifyChanged(boolean forced, Set<ComponentNode> live) {
        if (root != null) {
            root.notifyChanged(forced, live);
        }
    }

    /** Puts back the original values of the whole subtree. */
    void restore() {
        notifyChanged(true, Collections.<ComponentNode>emptySet());
    }
}
