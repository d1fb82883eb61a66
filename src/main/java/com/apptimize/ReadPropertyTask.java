/*
 * Reads one property's current value from a view and stores it in the node's bindings under that
 * property. JSONException and LoadException from the read are reported under ViewNodeImpl.TAG,
 * using a prefix from the static initializer followed by the property name.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Task for reading a property value from a UI widget.
 */
class ReadPropertyTask extends BaseTask {
    /**
     * Slot 0 prefixes load failures and slot 1 prefixes JSON failures.
     */
    private static final String[] _aptzStrings;

    // decodes the message strings
    static {
        // Step -1 fills slot 0, and step 0 fills slot 1 and then publishes the array.
        String[] decoded = new String[2];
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
                        // For example, position 2 gives key 85 and position 9 gives 9 % 5 = 4, so
                        // key 127.
                        switch (position % 5) {
                            case 0:
                                key = 97;
                                break;
                            case 1:
                                key = 104;
                                break;
                            case 2:
                                key = 85;
                                break;
                            case 3:
                                key = 28;
                                break;
                            default:
                                key = 127;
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

    final ViewProperty property;
    final View view;
    final ViewNodeImpl viewNode;

    ReadPropertyTask(ViewNodeImpl viewNode, ViewProperty viewProperty, View view) {
        this.viewNode = viewNode;
        this.property = viewProperty;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            if (false) {
                throw (LoadException) null;
            }
            Object value = this.property.getValue(this.view);
            // Unlike PropertyUpdateTask, this put replaces any earlier value, so the stored
            // binding becomes the value just read.
            this.viewNode.bindings.put(this.property, value);
        } catch (JSONException e) {
            // On either failure, nothing is stored and bindings keeps whatever it held before.
            Logger.reportError(ViewNodeImpl.TAG, _aptzStrings[1] + this.property.getName(), e);
        } catch (LoadException e2) {
            Logger.reportError(ViewNodeImpl.TAG, _aptzStrings[0] + this.property.getName(), e2);
        }
    }
}
