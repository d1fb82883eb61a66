package com.apptimize;

/**
 * Two-way converter between a source (JSON) type and a target type.
 */
public interface ValueConverter<S, T> {
    S toSource(T value);

    T toTarget(S value);

    Class<S> getSourceType();

    Class<T> getTargetType();
}
