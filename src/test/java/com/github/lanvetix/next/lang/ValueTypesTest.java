/*
 * Pins ValueTypes.callValueOf: empty or null text gives the type's empty value, and failures throw
 * IllegalArgumentException naming the type.
 */
package com.github.lanvetix.next.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ValueTypesTest {

    @Test
    public void emptyValueGivesZeroOrFalseButStaysEmptyForString() {
        assertEquals("", ValueTypes.callValueOf("", String.class));
        // long.class still yields a Long, and "" becomes 0 rather than a parse error.
        assertEquals(Long.valueOf(0), ValueTypes.callValueOf("", long.class));
        assertEquals(Boolean.FALSE, ValueTypes.callValueOf(null, Boolean.class));
    }

    @Test
    public void badNumberNamesTheCause() {
        try {
            ValueTypes.callValueOf("abc", int.class);
            fail();
        } catch (IllegalArgumentException e) {
            // The int request is reported as Integer and carries the NumberFormatException's text.
            assertEquals("Type(Integer) fail to invoke method: valueOf(String), Reason: For input string: \"abc\"",
                    e.getMessage());
        }
    }

    @Test
    public void typeWithoutValueOf() {
        try {
            ValueTypes.callValueOf("x", Object.class);
            fail();
        } catch (IllegalArgumentException e) {
            // Object has no static valueOf(String), so the conversion is refused.
            assertEquals("Type(Object) WITHOUT static method: valueOf(String) !", e.getMessage());
        }
    }
}
