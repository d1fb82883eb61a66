package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The view-tracking context: property lookup, task queue, update dispatcher, the nodes of the
 * tracked views, and the view hooks.
 */
class Config implements AppConfig {
    static boolean loopStop;
    static boolean breakFlag;
    static boolean shortCircuit;

    private final ModuleRegistry registry;
    private final TaskQueue taskQueue;
    private final ViewRegistry viewRegistry;
    private final UpdateDispatcher updateDispatcher = new UpdateDispatcher();
    private final Map<View, ViewNode> nodes = new WeakHashMap<>();
    private final ViewHookManager fragmentHooks;

    Config(ClassLoader loader, ModuleRegistry registry, TaskQueue taskQueue, ViewRegistry viewRegistry, ConfigSource source) {
        this.registry = registry;
        this.taskQueue = taskQueue;
        this.viewRegistry = viewRegistry;
        this.fragmentHooks = new ViewHookManager(this, loader, source);
        new ViewHookInstaller(this);
    }

    PropertyResolver getPropertyResolver() {
        return registry;
    }

    @Override
    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    UpdateDispatcher getUpdateDispatcher() {
        return updateDispatcher;
    }

    ViewHookManager getFragmentHooks() {
        return fragmentHooks;
    }

    @Override
    public ViewCache getViewCache() {
        return viewRegistry;
    }

    ViewTracker getTracker() {
        return viewRegistry.tracker;
    }

    boolean shouldTrack(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    /**
     * The node of a child view, updated against its parent: the node already made for the view
     * if there is one (moved under the given parent), else a new one.
     */
    ViewNode createNode(View child, ComponentNode parent, Integer index) {
        ViewNode node;
        boolean created = false;
        synchronized (nodes) {
            node = nodes.get(child);
            if (node == null) {
                node = child instanceof AdapterView ? new AdapterViewNode(child, parent, index, this)
                        : new ViewNodeImpl(child, parent, index, this);
                nodes.put(child, node);
                created = true;
            }
        }
        if (created) {
            fragmentHooks.registerView(child);
            node.update();
        } else {
            node.setComponent(parent, index);
            node.reattach();
        }
        return node;
    }

    @Override
    public ViewNode findNode(View view) {
        synchronized (nodes) {
            return nodes.get(view);
        }
    }
}
