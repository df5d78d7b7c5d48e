/*
 * Maps each primitive type, void included, to its wrapper class through a table built once in a
 * static block. Any other type passes through unchanged, so callers can treat int and Integer
 * alike.
 */
package com.github.lanvetix.next.lang;

import java.util.HashMap;
import java.util.Map;

public final class Primitives {

    private static final Map<Class<?>, Class<?>> WRAPS = new HashMap<>();

    static {
        WRAPS.put(boolean.class, Boolean.class);
        WRAPS.put(byte.class, Byte.class);
        WRAPS.put(char.class, Character.class);
        WRAPS.put(short.class, Short.class);
        WRAPS.put(int.class, Integer.class);
        WRAPS.put(long.class, Long.class);
        WRAPS.put(float.class, Float.class);
        WRAPS.put(double.class, Double.class);
        WRAPS.put(void.class, Void.class);
    }

    private Primitives() {
    }

    /**
     * int gives Integer, and so on; any other class is returned as it is.
     */
    public static Class<?> getWrapClass(Class<?> type) {
        // Example: long.class gives Long.class; String.class is not in the table and is returned
        // as given.
        final Class<?> wrap = WRAPS.get(type);
        return wrap != null ? wrap : type;
    }
}
