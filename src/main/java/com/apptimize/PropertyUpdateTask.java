/*
 * Brings a view in line with the properties its node's current state asks for. The first pass
 * resolves each property spec's key to a ViewProperty for this view and gives the resolved set to
 * ViewNodeImpl.syncBindings. The second pass reads each property, records its value in bindings
 * the first time that property is seen, and writes the spec's value when JsonUtil.jsonEquals says
 * they differ. Reads and writes happen with the node's updating flag raised. A layout is requested
 * when something changed. Failures are logged with strings built by the static initializer.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

/**
 * Updates property bindings for the view.
 */
class PropertyUpdateTask extends BaseTask {
    /**
     * Slot 0 prefixes load-failure reports, slot 1 prefixes JSON-failure reports, and slot 2 is
     * the format for an unresolved property.
     */
    private static final String[] _aptzStrings;

    // decodes the message strings
    static {
        // Step -1 fills slot 0, step 0 fills slot 1, and step 1 fills slot 2 and then publishes
        // the array.
        String[] decoded = new String[3];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int currentStep = step;
            char[] source = encoded.toCharArray();
            int length = source.length;
            int position = 0;
            int limit = length;
            char[] chars = source;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] buffer = chars;
                    int index = position;
                    while (true) {
                        char c = buffer[index];
                        int key;
                        // For example, position 6 gives 6 % 5 = 1, so key 24.
                        switch (position % 5) {
                            case 0:
                                key = 116;
                                break;
                            case 1:
                                key = 24;
                                break;
                            case 2:
                                key = 40;
                                break;
                            case 3:
                                key = 100;
                                break;
                            default:
                                key = 104;
                                break;
                        }
                        buffer[index] = (char) (c ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        buffer = chars;
                        index = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(chars).intern();
                    switch (currentStep) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            _aptzStrings = decoded;
                            break outer;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }

    final View view;
    final ViewNodeImpl viewNode;

    PropertyUpdateTask(ViewNodeImpl viewNode, View view) {
        this.viewNode = viewNode;
        this.view = view;
    }

    @Override
    public void run() {
        // Read once. When set, each pass stops after its first spec.
        boolean stop = Config.breakFlag;

        // collect the properties that resolve for this view
        Set hashSet = new HashSet();
        Iterator it = this.viewNode.currentState.getProperties().iterator();
        while (it.hasNext()) {
            ViewProperty property = this.viewNode.propertyResolver.resolve(this.view, ((PropertySpec) it.next()).getKey());
            if (property != null) {
                hashSet.add(property);
            }
            if (stop) {
                break;
            }
        }
        // Runs between the passes, so syncBindings receives the resolved set before any value is
        // read or written.
        ViewNodeImpl.syncBindings(this.viewNode, hashSet);

        boolean changed = false;
        Iterator it2 = this.viewNode.currentState.getProperties().iterator();
        while (it2.hasNext()) {
            PropertySpec propertySpec = (PropertySpec) it2.next();
            ViewProperty property = this.viewNode.propertyResolver.resolve(this.view, propertySpec.getKey());
            if (property == null) {
                // The format receives the view's string form and the unresolved key, and the loop
                // moves to the next spec.
                Logger.debug(ViewNodeImpl.TAG, String.format(_aptzStrings[2], new Object[]{this.view.toString(), propertySpec.getKey()}));
                if (!stop) {
                    continue;
                }
            }
            // The earlier flag value is saved and restored in finally, so a nested update does not
            // clear an outer one's flag.
            boolean wasUpdating = this.viewNode.updating;
            this.viewNode.updating = true;
            try {
                if (false) {
                    throw (LoadException) null;
                }
                Object value = property.getValue(this.view);
                // Only the first value seen is kept. For example, if the view shows "A" and the
                // spec wants "B", the first run stores "A" and sets "B". A later run reads "B" but
                // bindings still holds "A".
                if (!this.viewNode.bindings.containsKey(property)) {
                    this.viewNode.bindings.put(property, value);
                }
                // Writing only on a difference avoids redundant sets and leaves changed false when
                // the view already matches.
                if (!JsonUtil.jsonEquals(value, propertySpec.getValue())) {
                    property.setValue(this.view, propertySpec.getValue());
                    changed = true;
                }
            } catch (JSONException e) {
                Logger.reportError(ViewNodeImpl.TAG, _aptzStrings[1] + property.getName(), e);
            } catch (LoadException e2) {
                Logger.reportError(ViewNodeImpl.TAG, _aptzStrings[0] + property.getName(), e2);
            } finally {
                this.viewNode.updating = wasUpdating;
            }
            if (stop) {
                break;
            }
        }
        // Requires both an actual write in this run and a non-empty bindings map before relayout.
        if (!this.viewNode.bindings.isEmpty() && changed) {
            this.view.requestLayout();
        }
    }
}
