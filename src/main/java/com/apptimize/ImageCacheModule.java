/*
 * Registers an "image" property on ImageViews whose values are image URIs from the ImageCache.
 * Reading maps the current drawable back to its URI, and writing looks the URI up and sets the
 * cached drawable. Both lookups hold the cache's monitor while they read its two maps.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.net.URI;
import java.net.URISyntaxException;

/** Image properties whose values are URIs of images held by the ImageCache. */
final class ImageCacheModule {
    private static final String TAG = ImageCacheModule.class.getSimpleName();

    private ImageCacheModule() {
    }

    static void register(ModuleRegistry registry, final ImageCache cache) {
        registry.add("image", new ViewProperty<ImageView, Drawable, String>(ImageView.class, "setImageDrawable", Drawable.class) {
            @Override
            public Object getValue(View view) {
                return imageValue(cache, ((ImageView) view).getDrawable());
            }

            @Override
            public void setValue(View view, Object value) {
                // A value isNull accepts clears the image, and a Drawable, as imageValue returns
                // for an uncached image, is set back as it is.
                if (isNull(value) || value instanceof Drawable) {
                    ((ImageView) view).setImageDrawable((Drawable) (isNull(value) ? null : value));
                    return;
                }
                Drawable drawable = cachedDrawable(cache, String.valueOf(value));
                // When the URI is malformed or not cached, the view keeps its current image.
                if (drawable != null) {
                    ((ImageView) view).setImageDrawable(drawable);
                }
            }
        });
    }

    /** The URI of a cached image, else the drawable itself (so that it can be put back). */
    static Object imageValue(ImageCache cache, Drawable drawable) {
        synchronized (cache) {
            URI uri = drawable == null ? null : cache.uriByDrawable.get(drawable);
            return uri != null ? uri.toString() : drawable;
        }
    }

    static Drawable cachedDrawable(ImageCache cache, String uri) {
        try {
            synchronized (cache) {
                // The text is parsed into a URI before the lookup, so it must equal the URI the
                // cache stored; a parse failure is logged and yields null.
                Drawable drawable = cache.drawableByUri.get(new URI(uri));
                if (drawable == null) {
                    Logger.warn(TAG, "image not cached: " + uri);
                }
                return drawable;
            }
        } catch (URISyntaxException e) {
            Logger.warn(TAG, "bad image URI: " + uri, e);
            return null;
        }
    }
}
