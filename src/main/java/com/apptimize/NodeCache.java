package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Per-root cache of the TreeNode and the path of each root (activity, window or page). */
class NodeCache<K> {
    private final Map<K, TreeNode> nodes;
    private final Map<K, List<Segment>> paths;

    NodeCache(boolean weakKeys) {
        nodes = weakKeys ? new WeakHashMap<K, TreeNode>() : new HashMap<K, TreeNode>();
        paths = weakKeys ? new WeakHashMap<K, List<Segment>>() : new HashMap<K, List<Segment>>();
    }

    TreeNode getNode(K key) {
        return nodes.get(key);
    }

    void putNode(K key, TreeNode node) {
        nodes.put(key, node);
    }

    List<Segment> getPath(K key) {
        return paths.get(key);
    }

    void putPath(K key, List<Segment> path) {
        paths.put(key, path);
    }

    Collection<TreeNode> nodes() {
        return new ArrayList<>(nodes.values());
    }

    Set<K> keys() {
        Set<K> keys = new LinkedHashSet<>(nodes.keySet());
        keys.addAll(paths.keySet());
        return keys;
    }

    /** Drops the cached node and path of the key; they are built again on the next use. */
    void touch(K key) {
        nodes.remove(key);
        paths.remove(key);
    }
}
