/*
 * Calls a static method looked up among a class's declared methods, private ones included, by
 * forcing access.
 */
package com.wellevia.framework.base.reflect;

import com.wellevia.framework.base.log.BaseLogUtil;

import java.lang.reflect.Method;

public final class Reflect {

    private Reflect() {
    }

    /**
     * Calls a static method by name. Any failure is logged and gives null.
     */
    public static Object invokeStaticMethod(Class<?> clazz, String name, Class<?>[] paramTypes, Object[] args) {
        try {
            // getDeclaredMethod sees only methods declared on that class itself, not inherited
            // ones.
            Method method = clazz.getDeclaredMethod(name, paramTypes);
            method.setAccessible(true);
            // The null receiver makes this a static call. An exception thrown by the target is
            // wrapped and caught below, so it also gives null.
            return method.invoke(null, args);
        } catch (Exception e) {
            BaseLogUtil.d("Reflect " + clazz.getName() + "." + name + ": " + e);
            return null;
        }
    }
}
