package com.apptimize;

import java.lang.reflect.Method;

/** Code run by the hook agent when a hooked method is called; subclasses override one form. */
public abstract class MethodHook {
    /** Called with the receiver and arguments of the hooked call. */
    public void invoke(Method method, Object receiver, Object[] args) {
    }

    /** Called with the receiver, arguments and result of the hooked call. */
    public void invoke(Method method, Object receiver, Object[] args, Object result) {
    }
}
