/*
 * Unit checks for Config typing, Context path joining, and Router's refusal of a malformed route.
 */
package com.github.lanvetix.next.supports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.github.lanvetix.next.NextRequest;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SupportsTest {

    @Test
    public void configIsTypedLikeTheDefault() {
        final Map<String, String> values = new HashMap<>();
        values.put("memCached", "1024");
        values.put("clearCached", "false");
        final Config config = new Config(values);
        // "1024" is converted to Integer because the default 64 is an Integer; an absent key
        // returns the default unconverted.
        assertEquals(1024, (int) config.getValue("memCached", 64));
        assertEquals(false, config.getValue("clearCached", true));
        assertEquals("none", config.getValue("absent", "none"));
    }

    @Test
    public void contextResolvesUnderTheRoot() {
        // One slash joins root and path, whether the root ends with one or the path starts with
        // one.
        assertEquals(Paths.get("/app/templates"), new Context("/app/").resolve("/templates"));
        assertEquals(Paths.get("/app/uploadtmp"), new Context("/app").resolve("uploadtmp"));
    }

    @Test
    public void malformedRouteIsRefused() throws Exception {
        try {
            // Config is null and the method is arbitrary, because prepare fails while parsing the
            // pattern, before the handler is recorded.
            new Router().prepare("/a/{id", null, SupportsTest.class, NextRequest.class.getMethod("toString"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Dynamic resource({id) MUST format like {NAME} !", e.getMessage());
        }
    }
}
