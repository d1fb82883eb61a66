/*
 * Handles a call to a ViewGroup's child add or remove method: it looks up the tracked node for the
 * group in the installer's config and either tells the renderer a child was added or tells the
 * tree a child was removed.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/** Hook on a ViewGroup's child add/remove methods: updates the group's node. */
class ViewGroupHook extends MethodHook {
    final ViewHookInstaller installer;
    private final ViewTree tree;
    private final TreeRenderer renderer;

    /**
     * The second argument is ignored; the tree and renderer are built over the installer's cache.
     */
    ViewGroupHook(ViewHookInstaller installer, Object unused) {
        this.installer = installer;
        this.tree = new ViewTree(installer.cache);
        this.renderer = new TreeRenderer(installer.cache);
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (!(receiver instanceof ViewGroup)) {
            return;
        }
        // Groups with no tracked node are ignored.
        ViewNode node = installer.config.findNode((View) receiver);
        if (node == null) {
            return;
        }
        Object child = args != null && args.length > 0 ? args[0] : null;
        // The choice comes from the child's current parent, not from which method ran: a first
        // argument whose parent is now the receiver counts as added; anything else, including no
        // arguments or a non-View argument, counts as removed.
        if (child instanceof View && ((View) child).getParent() == receiver) {
            renderer.childAdded(node);
        } else {
            tree.childRemoved(node);
        }
    }
}
