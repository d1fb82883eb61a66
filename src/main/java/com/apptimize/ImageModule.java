/*
 * Registers a "scaleType" property on ImageViews, read and written as the name of the ScaleType
 * constant, such as "CENTER_CROP".
 */
package com.apptimize;

import android.view.View;
import android.widget.ImageView;

/** Properties of ImageViews. */
final class ImageModule {
    private ImageModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add("scaleType", new ViewProperty<ImageView, ImageView.ScaleType, String>(ImageView.class, "setScaleType", ImageView.ScaleType.class) {
            @Override
            public Object getValue(View view) {
                ImageView.ScaleType type = ((ImageView) view).getScaleType();
                return type == null ? null : type.name();
            }

            @Override
            public void setValue(View view, Object value) {
                // A value isNull accepts leaves the scale type alone; a name that matches no
                // constant makes valueOf throw IllegalArgumentException.
                if (!isNull(value)) {
                    ((ImageView) view).setScaleType(ImageView.ScaleType.valueOf(String.valueOf(value)));
                }
            }
        });
    }
}
