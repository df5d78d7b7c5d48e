/*
 * Converts a string to an instance of the requested type by reflectively calling the static
 * valueOf(String) of the type returned by Primitives.getWrapClass. String targets get the input
 * back unchanged.
 */
package com.github.lanvetix.next.lang;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValueTypes {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValueTypes.class);

    @SuppressWarnings("unchecked")
    public static <T> T callValueOf(String value, Class<?> type) {
        final Class<?> wrapType = Primitives.getWrapClass(type);
        // String 类型直接返回
        if (String.class.equals(wrapType)) {
            return (T) value;
        }
        // 为空时，设置默认值: Boolean -> false, 其它 -> 0
        value = value != null && !value.isEmpty() ? value : (
                Boolean.class.equals(wrapType) ? "false" : "0"
        );
        try {
            // getMethod finds only public methods. A type without valueOf(String) goes to the
            // first catch.
            final Method valueOfMethod = wrapType.getMethod("valueOf", String.class);
            // The receiver argument is ignored for a static method. For example, Integer with null
            // input is turned into "0" and returns 0.
            return (T) valueOfMethod.invoke(wrapType, value);
        } catch (NoSuchMethodException e) {
            LOGGER.trace("call-value-of", e);
            throw new IllegalArgumentException(String.format("Type(%s) WITHOUT static method: valueOf(String) !",
                    wrapType.getSimpleName()));
        } catch (Exception e) {
            LOGGER.trace("call-value-of", e);
            throw new IllegalArgumentException(String.format("Type(%s) fail to invoke method: valueOf(String), Reason: %s",
                    wrapType.getSimpleName(), Exceptions.message(e)));
        }
    }

}
