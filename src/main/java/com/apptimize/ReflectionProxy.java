/*
 * Forwards a reflective method call and up to eight arguments to HookBootstrap.dispatchInvoke and
 * returns its result.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ReflectionProxy {
    public static Object invoke(
            Object target, Method origMethod, Object p1,
            Object p2, Object p3, Object p4, Object p5,
            Object p6, Object p7, Object p8) {
        return HookBootstrap.dispatchInvoke(target, origMethod, p1, p2, p3, p4, p5, p6, p7, p8);
    }
}
