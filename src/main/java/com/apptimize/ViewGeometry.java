/*
 * Computes where a view is drawn: getOffset sums each ancestor view's position minus its scroll,
 * and describe records alpha, rotation, scale, translation and the shown flag as JSON.
 * ViewNodeImpl adds the view's own left and top to the offset to get root coordinates.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a view is drawn. */
final class ViewGeometry {
    private ViewGeometry() {
    }

    /** The position of the view's parent in root coordinates, net of scrolling; add the view's left/top. */
    static Point getOffset(View view) {
        Point offset = new Point();
        ViewParent parent = view.getParent();
        // Stops at the first parent that is not a View, such as the view root. Example: a parent
        // at left 10 scrolled by 4, inside a group at left 0 whose parent is not a View, gives x =
        // 6.
        while (parent instanceof View) {
            View p = (View) parent;
            offset.x += p.getLeft() - p.getScrollX();
            offset.y += p.getTop() - p.getScrollY();
            parent = p.getParent();
        }
        return offset;
    }

    /** The drawing transform of the view. */
    static Object describe(View view) {
        JSONObject geometry = new JSONObject();
        // Float getters are widened to double before they are put; on a JSONException the partly
        // filled object is still returned.
        try {
            geometry.put("alpha", (double) view.getAlpha());
            geometry.put("rotation", (double) view.getRotation());
            geometry.put("scaleX", (double) view.getScaleX());
            geometry.put("scaleY", (double) view.getScaleY());
            geometry.put("translationX", (double) view.getTranslationX());
            geometry.put("translationY", (double) view.getTranslationY());
            geometry.put("shown", view.isShown());
        } catch (JSONException e) {
            Logger.warn(ViewNodeImpl.TAG, "geometry not serialized", e);
        }
        return geometry;
    }
}
