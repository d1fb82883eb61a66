/*
 * Registry of named view properties; modules register them, and lookups pick the property for a
 * view and name. Each add appends to a list guarded by this object's lock. When a Config is set
 * and the hook agent is ready, add also hooks the property's setter with a ViewActionHandler.
 * resolve picks one property for a view and name, and describeProperties lists each applicable
 * name with the view's current value.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The view properties registered by the modules, looked up by view class and name. */
class ModuleRegistry implements PropertyResolver {
    private static final String TAG = ModuleRegistry.class.getSimpleName();

    private final List<ViewProperty<?, ?, ?>> properties = new ArrayList<>();
    /**
     * Stays null until setConfig is called, and add hooks no setters while it is null, so call
     * setConfig before registering modules that need hooks.
     */
    private Config config;

    void setConfig(Config config) {
        this.config = config;
    }

    /** Registers a property under a name and hooks its setter when the hook agent is there. */
    synchronized void add(String name, ViewProperty<?, ?, ?> property) {
        properties.add(property.named(name));
        if (config != null && HookBootstrap.isAgentReady()) {
            try {
                Method setter = property.getSetter();
                if (setter != null) {
                    HookBootstrap.registerDefault(setter, new ViewActionHandler(config, property, setter));
                }
            } catch (NoSuchMethodException e) {
                Logger.warn(TAG, "no setter for " + name, e);
            } finally {
                HookBootstrap.shutdownAgent();
            }
        }
    }

    @Override
    public synchronized ViewProperty<?, ?, ?> resolve(View view, String key) {
        // Of the properties with this name whose view class accepts the view, the most specific
        // class wins. For a Button with "text" registered on TextView and on Button, either order
        // ends on the Button entry. Among equal classes the later registration wins. A null view
        // or key gives null.
        ViewProperty<?, ?, ?> best = null;
        if (view == null || key == null) {
            return null;
        }
        for (ViewProperty<?, ?, ?> property : properties) {
            if (key.equals(property.getName()) && property.getViewClass().isInstance(view)
                    && (best == null || best.getViewClass().isAssignableFrom(property.getViewClass()))) {
                best = property;
            }
        }
        return best;
    }

    @Override
    public JSONArray describeProperties(View view) throws JSONException {
        // Names are gathered under the lock in registration order; the LinkedHashSet drops a name
        // registered for several classes, so each name appears once.
        Set<String> names = new LinkedHashSet<>();
        synchronized (this) {
            for (ViewProperty<?, ?, ?> property : properties) {
                if (property.getViewClass().isInstance(view)) {
                    names.add(property.getName());
                }
            }
        }
        JSONArray result = new JSONArray();
        for (String name : names) {
            // resolve takes the lock again on its own; it cannot return null here, because the
            // name came from a property whose class accepts the view.
            ViewProperty<?, ?, ?> property = resolve(view, name);
            Object value;
            try {
                value = property.getValue(view);
            } catch (LoadException e) {
                // A value that cannot be read is written as JSONObject.NULL instead of dropping
                // the entry or failing the whole list.
                value = null;
            }
            JSONObject entry = new JSONObject();
            // The entry keys come from ViewNodeImpl's shared string table, so these entries use
            // the same keys as the rest of the view-node output.
            entry.put(ViewNodeImpl.strings[6], name);
            entry.put(ViewNodeImpl.strings[7], value == null ? JSONObject.NULL : value);
            result.put(entry);
        }
        return result;
    }
}
