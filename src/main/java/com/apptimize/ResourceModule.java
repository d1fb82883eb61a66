/*
 * Registers one TextView property, "textResource", with the module registry. Reading it returns
 * the current text as a String, or null when there is none. Writing a Number looks it up as a text
 * resource in the given Resources. Any other value is set in its string form, and when
 * isNull(value) holds the text is set to null.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

/** Properties whose values are resource ids of the app. */
final class ResourceModule {
    private ResourceModule() {
    }

    static void register(ModuleRegistry registry, final Resources resources) {
        registry.add("textResource", new ViewProperty<TextView, CharSequence, Integer>(TextView.class, "setText", int.class) {
            @Override
            public Object getValue(View view) {
                CharSequence text = ((TextView) view).getText();
                // toString turns styled text into its plain characters, so reads always give a
                // String.
                return text == null ? null : text.toString();
            }

            @Override
            public void setValue(View view, Object value) {
                TextView text = (TextView) view;
                if (value instanceof Number) {
                    text.setText(resources.getText(toInt(value)));
                } else {
                    text.setText(isNull(value) ? null : String.valueOf(value));
                }
            }
        });
    }
}
