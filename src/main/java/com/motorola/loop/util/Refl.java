/*
 * Calls a public method by name through reflection and returns its result cast to the requested
 * type, or null when the lookup or the call fails.
 */
package com.motorola.loop.util;

import java.lang.reflect.Method;

public final class Refl {
    private static final String TAG = "LoopUI." + Refl.class.getSimpleName();

    private Refl() {

    }

    @SuppressWarnings("unchecked")
    public static <R> R i(Class<R> type, Object obj,
                          String methodName, Object... args) {
        Method method;
        R result = null;
        try {
            // Parameter types come from each argument's runtime class, so the method's declared
            // types must match them exactly; getMethod does not widen or unbox.
            Class<?>[] parameterTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                parameterTypes[i] = args[i].getClass();
            }
            method = obj.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "invoke error: " + e);
            return result;
        }
        method.setAccessible(true);
        try {
            result = (R) method.invoke(obj, args);
        } catch (Exception e) {
            Log.i(TAG, "invoke error: " + e);
        }
        return result;
    }
}
