package com.apptimize;

import java.lang.reflect.Method;

/** Reflection helpers for view classes. */
final class ViewUtils {
    private ViewUtils() {
    }

    /** Whether the object's class has a public method of that name. */
    static boolean hasMethod(Object view, String name) {
        if (view == null) {
            return false;
        }
        for (Method method : view.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The method declared by the class or one of its superclasses, made accessible. */
    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
