package com.apptimize;

/** Told when a pager adapter instantiates a page. */
public interface ViewListener {
    void onViewId(Object page, Integer position);
}
