package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A property of a view class that an experiment can set: read and written as its JSON value.
 * V is the view class, T the view's value type, J the JSON type. Instances are compared by identity.
 */
public abstract class ViewProperty<V extends View, T, J> {
    private String name;
    private final Class<? extends View> viewClass;
    private final String setterName;
    private final Class<?>[] setterTypes;

    protected ViewProperty() {
        this(View.class, null);
    }

    protected ViewProperty(Class<? extends View> viewClass, String setterName, Class<?>... setterTypes) {
        this.viewClass = viewClass;
        this.setterName = setterName;
        this.setterTypes = setterTypes;
    }

    /** Gives the property its name; done once, when the property is registered. */
    final ViewProperty<V, T, J> named(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public Class<? extends View> getViewClass() {
        return viewClass;
    }

    /** The setter the app may call itself, hooked to keep the app's value as the original; null if none. */
    public Method getSetter() throws NoSuchMethodException {
        return setterName == null ? null : getViewClass().getMethod(setterName, setterTypes);
    }

    public abstract Object getValue(View view) throws LoadException, JSONException;

    public abstract void setValue(View view, Object value);

    static boolean isNull(Object value) {
        return value == null || value == JSONObject.NULL;
    }

    static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    static float toFloat(Object value) {
        return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(String.valueOf(value));
    }

    static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
