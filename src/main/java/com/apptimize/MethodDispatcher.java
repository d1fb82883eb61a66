/*
 * Invokes, by name, a reflected method on one fixed target, and rethrows what the method throws so
 * callers see the method's own failures rather than reflection wrappers.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** Calls, by name, a method registered on a target. */
class MethodDispatcher {
    private final Object target;
    private final Map<String, Method> methods;

    MethodDispatcher(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
    }

    /**
     * An unknown name fails with IllegalArgumentException before any call is made; args go to
     * Method.invoke unchanged, so their count and types must fit the registered method.
     */
    Object dispatch(String name, Object[] args) {
        Method method = methods.get(name);
        if (method == null) {
            throw new IllegalArgumentException("no method registered as " + name);
        }
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions and errors thrown inside the method pass through as they are; a
            // checked cause is wrapped in IllegalStateException, since dispatch declares no
            // checked exceptions.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
