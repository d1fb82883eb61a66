/*
 * Collects a target's methods by key, then builds a Fetcher and registers it with the event
 * tracker as a peer. The channel defaults to the target's class name, and withClassName can
 * replace it. add and withMethod are aliases of register, and create is an alias of build.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builder of a Fetcher: the methods of a target registered by key, on one channel.
public class HandlerFactory {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();
    private String channel;

    public HandlerFactory(Object target) {
        this.target = target;
        this.channel = target.getClass().getName();
    }

    public HandlerFactory register(String key, Method method) {
        // setAccessible lets the Fetcher call private or package methods reflectively. A repeated
        // key replaces the earlier method.
        method.setAccessible(true);
        methods.put(key, method);
        return this;
    }

    public HandlerFactory add(String key, Method method) {
        return register(key, method);
    }

    public HandlerFactory withMethod(String key, Method method) {
        return register(key, method);
    }

    public HandlerFactory withClassName(String className) {
        channel = className;
        return this;
    }

    public Fetcher build(EventTracker tracker) {
        // The map is copied, so methods registered after build do not change that Fetcher. Each
        // build adds a new peer to the tracker.
        Fetcher fetcher = new Fetcher(target, new HashMap<>(methods), channel, tracker);
        tracker.addPeer(fetcher);
        return fetcher;
    }

    public Fetcher create(EventTracker tracker) {
        return build(tracker);
    }
}
