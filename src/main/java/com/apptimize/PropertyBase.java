package com.apptimize;

import android.view.View;
import android.widget.TextView;

/** A property made of some gravity bits of a TextView. */
abstract class PropertyBase extends ViewProperty<TextView, Integer, Integer> {

    abstract void applyGravity(TextView view, Integer value);

    abstract Integer readGravity(TextView view);

    @Override
    public Object getValue(View view) {
        return readGravity((TextView) view);
    }

    @Override
    public void setValue(View view, Object value) {
        if (!isNull(value)) {
            applyGravity((TextView) view, toInt(value));
        }
    }

    /** Replaces the bits of {@code mask} in the view's gravity by those of {@code value}. */
    static void applyBits(TextView view, Integer value, int mask) {
        view.setGravity((view.getGravity() & ~mask) | (value & mask));
    }
}
