/*
 * Converts between String and CharSequence for a ValueConverter: a null CharSequence becomes an
 * empty String, and a String is returned as it is, being already a CharSequence.
 */
package com.apptimize;

public class StringHandler implements ValueConverter<String, CharSequence> {
    @Override
    public String toSource(CharSequence obj) {
        return obj == null? "" : obj.toString();
    }

    @Override
    public CharSequence toTarget(String obj) {
        return obj;
    }

    @Override public Class<String> getSourceType() {
        return String.class;
    }

    @Override public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
