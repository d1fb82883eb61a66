package com.apptimize;

import android.view.View;

import java.util.Map;

/** What state resolution may read about one view: which properties it has. */
class PropertyContext {
    private final PropertyResolver resolver;
    private final View view;

    PropertyContext(PropertyResolver resolver, View view, Map<ViewProperty<?, ?, ?>, Object> originals) {
        this.resolver = resolver;
        this.view = view;
    }

    /** Whether the view has a property of that name. */
    boolean supports(String key) {
        return resolver.resolve(view, key) != null;
    }
}
