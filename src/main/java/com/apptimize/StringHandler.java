package com.apptimize;

public class StringHandler implements Handler2<String, CharSequence> {
    @Override
    public String toStringValue(CharSequence obj) {
        return obj == null? "" : obj.toString();
    }

    @Override
    public CharSequence toCharSequence(String obj) {
        return obj;
    }

    @Override public Class<String> getSourceType() {
        return String.class;
    }

    @Override public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
