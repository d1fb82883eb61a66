package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Method;

/** Binds a page that a pager adapter instantiated into the tree of the current activity. */
class FragmentAdapter implements ViewListener {
    final ViewTracker owner;

    FragmentAdapter(ViewTracker owner, Object unused) {
        this.owner = owner;
    }

    @Override
    public void onViewId(Object page, Integer position) {
        Activity activity = owner.getCurrentActivity();
        if (activity == null || position == null) {
            return;
        }
        ViewTracker.registerTarget(owner, page, activity);
        owner.eventBus.post(new FragmentBindTask(this, page, position, ViewTracker.getActivityNode(owner, activity)));
        View view = pageView(page);
        if (view != null) {
            owner.selectObject(page, view, position);
        }
    }

    /** The root view of a fragment page (its getView()), or null if it has none yet. */
    static View pageView(Object page) {
        try {
            Method getView = page.getClass().getMethod("getView");
            Object view = getView.invoke(page);
            return view instanceof View ? (View) view : null;
        } catch (Exception e) {
            return null;
        }
    }
}
