package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Registry of method hooks for the method-hook agent. The agent redirects hooked
// methods to ReflectionProxy; with no agent present nothing is redirected.
public final class HookBootstrap {
    private static final String TAG = HookBootstrap.class.getSimpleName();

    // Set by a method-hook agent once it can redirect methods.
    static volatile boolean agentReady;

    private static final Map<Method, List<MethodHook>> beforeHooks = new HashMap<>();
    private static final Map<Method, List<MethodHook>> afterHooks = new HashMap<>();
    private static final List<Object[]> batch = new ArrayList<>();

    private HookBootstrap() {
    }

    public static boolean isAgentReady() {
        return agentReady;
    }

    public static boolean canRun() {
        return agentReady;
    }

    public static boolean isEnabled() {
        return agentReady;
    }

    // Hook called with the receiver and arguments before the method runs.
    public static synchronized void registerDefault(Method method, MethodHook hook) {
        batch.add(new Object[] {beforeHooks, method, hook});
    }

    // Hook called with the receiver, arguments and result after the method ran.
    public static synchronized void registerDefaultWithArgs(Method method, MethodHook hook) {
        batch.add(new Object[] {afterHooks, method, hook});
    }

    public static synchronized void registerByName(Class<?> type, String methodName, MethodHook hook) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                registerDefault(method, hook);
            }
        }
    }

    // Ends a registration batch: its hooks take effect.
    @SuppressWarnings("unchecked")
    public static synchronized void shutdownAgent() {
        for (Object[] entry : batch) {
            Map<Method, List<MethodHook>> hooks = (Map<Method, List<MethodHook>>) entry[0];
            Method method = (Method) entry[1];
            List<MethodHook> list = hooks.get(method);
            if (list == null) {
                list = new ArrayList<>();
                hooks.put(method, list);
            }
            list.add((MethodHook) entry[2]);
        }
        batch.clear();
    }

    private static synchronized List<MethodHook> hooksOf(Map<Method, List<MethodHook>> hooks, Method method) {
        List<MethodHook> list = hooks.get(method);
        return list == null ? new ArrayList<MethodHook>() : new ArrayList<>(list);
    }

    // A redirected call: the hooks before, the original method, the hooks after; returns its result.
    public static Object dispatchInvoke(Object target, Method orig, Object p1, Object p2, Object p3, Object p4,
                                        Object p5, Object p6, Object p7, Object p8) {
        Object[] all = {p1, p2, p3, p4, p5, p6, p7, p8};
        Object[] args = Arrays.copyOf(all, Math.min(orig.getParameterTypes().length, all.length));
        for (MethodHook hook : hooksOf(beforeHooks, orig)) {
            hook.invoke(orig, target, args);
        }
        Object result;
        try {
            orig.setAccessible(true);
            result = orig.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "cannot call " + orig, e);
            return null;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
        for (MethodHook hook : hooksOf(afterHooks, orig)) {
            hook.invoke(orig, target, args, result);
        }
        return result;
    }
}
