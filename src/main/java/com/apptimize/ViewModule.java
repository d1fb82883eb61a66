package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Properties of every View. */
final class ViewModule {
    private ViewModule() {
    }

    static void register(ModuleRegistry registry) {
        // Alpha is read as a double; a null value restores full opacity, 1f.
        registry.add("alpha", new ViewProperty<View, Float, Double>(View.class, "setAlpha", float.class) {
            @Override
            public Object getValue(View view) {
                return (double) view.getAlpha();
            }

            @Override
            public void setValue(View view, Object value) {
                view.setAlpha(isNull(value) ? 1f : toFloat(value));
            }
        });
        registry.add("visibility", new ViewProperty<View, Integer, Integer>(View.class, "setVisibility", int.class) {
            @Override
            public Object getValue(View view) {
                return view.getVisibility();
            }

            @Override
            public void setValue(View view, Object value) {
                // A null value restores VISIBLE; anything else is converted with toInt and passed
                // on unchanged.
                view.setVisibility(isNull(value) ? View.VISIBLE : toInt(value));
            }
        });
        registry.add("backgroundColor", new ViewProperty<View, Drawable, Integer>(View.class, "setBackgroundColor", int.class) {
            @Override
            public Object getValue(View view) {
                Drawable background = view.getBackground();
                // A plain color background reads as its int color; any other drawable, or null, is
                // returned as the object itself, which setValue accepts back.
                return background instanceof ColorDrawable ? (Object) ((ColorDrawable) background).getColor() : background;
            }

            @Override
            public void setValue(View view, Object value) {
                // Drawables and null go through setBackground, where null clears the background;
                // any other value is treated as a color int, so whatever getValue returned can be
                // written back unchanged.
                if (isNull(value) || value instanceof Drawable) {
                    view.setBackground((Drawable) (isNull(value) ? null : value));
                } else {
                    view.setBackgroundColor(toInt(value));
                }
            }
        });
    }
}
