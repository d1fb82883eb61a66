/*
 * Registers TextView properties with the module registry under the names text, textColor, textSize
 * and verticalGravity. Each ViewProperty casts the view to TextView, reads the current value from
 * it and writes a new value to it.
 */
package com.apptimize;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** Properties of TextViews. */
final class TextModule {
    private TextModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add("text", new ViewProperty<TextView, CharSequence, String>(TextView.class, "setText", CharSequence.class) {
            @Override
            public Object getValue(View view) {
                CharSequence text = ((TextView) view).getText();
                // The text is returned as a String, or null, so styled text comes back as plain
                // characters.
                return text == null ? null : text.toString();
            }

            // A value that isNull accepts clears the text. Any other value is written in its
            // String.valueOf form, so 42 becomes "42".
            @Override
            public void setValue(View view, Object value) {
                ((TextView) view).setText(isNull(value) ? null : String.valueOf(value));
            }
        });
        registry.add("textColor", new ViewProperty<TextView, Integer, Integer>(TextView.class, "setTextColor", int.class) {
            @Override
            public Object getValue(View view) {
                return ((TextView) view).getCurrentTextColor();
            }

            @Override
            public void setValue(View view, Object value) {
                // A null value leaves the color as it is, whereas the text property clears on
                // null.
                if (!isNull(value)) {
                    ((TextView) view).setTextColor(toInt(value));
                }
            }
        });
        registry.add("textSize", new ViewProperty<TextView, Float, Double>(TextView.class, "setTextSize", float.class) {
            @Override
            public Object getValue(View view) {
                // getTextSize reports pixels, widened here to double.
                return (double) ((TextView) view).getTextSize();
            }

            @Override
            public void setValue(View view, Object value) {
                // The size is set in COMPLEX_UNIT_PX, the same unit getTextSize reports, so
                // writing back a value that was read keeps the size. The one-argument setTextSize
                // would read the number as sp.
                if (!isNull(value)) {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, toFloat(value));
                }
            }
        });
        registry.add("verticalGravity", new VerticalGravityProperty(null));
    }
}
