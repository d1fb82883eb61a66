package com.apptimize;

/**
 * Supplies a value, like a {@link java.util.function.Supplier}.
 *
 * @param <E> the type of the supplied value
 */
public interface ValueSupplier<E> {
    /**
     * Gets a value.
     *
     * @return The value.
     */
    E get();
}
