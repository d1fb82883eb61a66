/*
 * Reads and writes only the vertical bits of a TextView's gravity: reads mask the current value,
 * writes go through PropertyBase.applyBits with the same mask, and the setter is found by
 * reflection using a method name decoded when the class loads.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/** Provides access to a TextView object's vertical text alignment
 * */
class VerticalGravityProperty extends PropertyBase
{
    private static final String methodName;

    private VerticalGravityProperty() {}

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        // Looks for a public TextView method that takes one int, and throws NoSuchMethodException
        // if none has that name.
        return TextView.class.getMethod(methodName, Integer.TYPE);
    }

    @Override
    public void applyGravity(TextView view, Integer gravity) {
        PropertyBase.applyBits(view, gravity, Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer readGravity(TextView view) {
        // For example, Gravity.CENTER (0x11) masked with 0x70 gives 0x10, CENTER_VERTICAL, so the
        // horizontal bits are dropped.
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    // The argument only selects this constructor and is not used
    VerticalGravityProperty(Object ignored) {
        this();
    }

    /** Strings are stored XOR-encoded and decoded once at class load */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key is chosen by character position and repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        methodName = decode("");
    }
}
