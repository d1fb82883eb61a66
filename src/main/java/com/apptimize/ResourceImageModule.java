/*
 * Registers "imageResource" on ImageView, hooked at setImageResource(int). Values may be a
 * drawable, a resource id or a cache key. Reads go through ImageCacheModule.imageValue, and writes
 * resolve the value to a Drawable before setting it.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/** Image properties whose values are drawable resource ids of the app. */
final class ResourceImageModule {
    private ResourceImageModule() {
    }

    static void register(ModuleRegistry registry, final Resources resources, final ImageCache cache) {
        registry.add("imageResource", new ViewProperty<ImageView, Drawable, Integer>(ImageView.class, "setImageResource", int.class) {
            @Override
            public Object getValue(View view) {
                return ImageCacheModule.imageValue(cache, ((ImageView) view).getDrawable());
            }

            @Override
            public void setValue(View view, Object value) {
                ImageView image = (ImageView) view;
                // Null clears the image, and a Drawable is set as it is; isNull is checked again
                // in the cast so a null-like value never reaches the Drawable cast.
                if (isNull(value) || value instanceof Drawable) {
                    image.setImageDrawable((Drawable) (isNull(value) ? null : value));
                } else if (value instanceof Number) {
                    // Any Number is taken as a drawable resource id of the app and loaded with no
                    // theme; an id that does not exist makes Resources throw.
                    image.setImageDrawable(resources.getDrawable(toInt(value), null));
                } else {
                    // Any other value is turned into a string and looked up in the image cache; on
                    // a miss the image stays as it was.
                    Drawable drawable = ImageCacheModule.cachedDrawable(cache, String.valueOf(value));
                    if (drawable != null) {
                        image.setImageDrawable(drawable);
                    }
                }
            }
        });
    }
}
