/*
 * Collects Methods under string keys for one target object, then builds a Monitor whose generated
 * handler forwards to a MethodDispatcher over that target and those methods. register may be
 * chained any number of times before createProxy, which returns the Monitor, or null if the
 * dispatcher's entry method cannot be found.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectiveProxyBuilder {
    private Object target;
    /**
     * A later register with the same key replaces the earlier Method.
     */
    private Map<String, Method> methodCache = new HashMap<>();

    public ReflectiveProxyBuilder(Object object) {
        target = object;
    }

    public ReflectiveProxyBuilder register(String key, Method method) {
        // Made accessible at registration so the dispatcher can later call non-public methods.
        method.setAccessible(true);
        methodCache.put(key, method);
        return this;
    }

    public Monitor createProxy(final EventTracker eventTracker) {
        try {
            MethodDispatcher dispatcher = new MethodDispatcher(target, methodCache);
            // The generated class name is the target's class name plus the suffix in slot 2; slot
            // 0 names the generated method, which is backed by the dispatcher's method taking a
            // String and an Object array.
            final Fetcher fetched = new HandlerFactory(dispatcher).withClassName(target.getClass().getName() + lookupStrings[2]).withMethod(lookupStrings[0],
                    MethodDispatcher.class.getDeclaredMethod("", new Class[]{String.class, Object[].class})).build(eventTracker);

            return new Monitor(dispatcher, fetched);
        } catch (NoSuchMethodException e) {
            Logger.error(Monitor.TAG, lookupStrings[1], e);
            // Callers must handle null, and the failure is logged with the slot 1 message.
            return null;
        }
    }

    /**
     * Filled by the static block below when the class loads, before createProxy can use it.
     */
    private static final String[] lookupStrings;

    // The strings are stored XOR-obfuscated and decoded once when the class loads.
    static {
        // All three entries go through the same XOR with a key cycling every five characters, and
        // decoded keeps the same slots.
        String[] encoded = {"", "", ""};
        String[] decoded = new String[3];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 29;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[slot] = new String(chars).intern();
        }
        lookupStrings = decoded;
    }
}
