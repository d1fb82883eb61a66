package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hook on a pager's page update: re-collects the pager's children once the pages are in place. */
class NodeTraverser extends MethodHook {
    final ViewHookManager manager;

    NodeTraverser(ViewHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (!(receiver instanceof View)) {
            return;
        }
        ViewNode node = manager.host.findNode((View) receiver);
        if (node != null) {
            manager.host.getTaskQueue().post(new NodeFinishTask(this, node));
        }
    }
}
