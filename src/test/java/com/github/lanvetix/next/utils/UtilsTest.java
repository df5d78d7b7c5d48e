/*
 * Checks URIs joining and splitting and ClassFinder's walk: consuming a class hides it from later
 * walks of the same finder, skipped classes keep showing up, and clean empties the finder.
 */
package com.github.lanvetix.next.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void connectJoinsWithOneSlash() {
        assertEquals("/a/b", URIs.connect("/a/", "/b"));
        assertEquals("/a/b", URIs.connect("/a", "b"));
        assertEquals("/a/b", URIs.connect("/a/", "b"));
        assertEquals("/a/b", URIs.connect("/a", "/b"));
    }

    @Test
    public void fastParseDropsEmptySegments() {
        // fastParse drops empty pieces from doubled and trailing separators; fastParseURL keeps a
        // leading "/" as its own first item, which is the whole result for "/".
        assertEquals(Arrays.asList("a", "b"), URIs.fastParse("/a//b/", '/', false));
        assertEquals(Arrays.asList("/", "a", "b"), URIs.fastParseURL("/a//b/"));
        assertEquals(Arrays.asList("/"), URIs.fastParseURL("/"));
        assertEquals(Arrays.asList("x", "y"), URIs.fastParse("x.y", '.', false));
    }

    @Test
    public void classFinderWalksAndConsumes() {
        final String self = UtilsTest.class.getName();
        final String inner = Inner.class.getName();
        final ClassFinder finder = new ClassFinder();
        finder.start();
        // A second start still leaves each class listed once, as the count below checks.
        finder.start();
        List<String> seen = walk(finder, self);
        assertTrue(seen.contains(self));
        assertTrue(seen.contains(inner));
        assertEquals(1, seen.stream().filter(self::equals).count());

        // UtilsTest was consumed on the first walk, so only skipped classes such as Inner come
        // back.
        seen = walk(finder, self);
        assertFalse(seen.contains(self));
        assertTrue(seen.contains(inner));

        finder.clean();
        assertTrue(walk(finder, self).isEmpty());
    }

    private static List<String> walk(ClassFinder finder, String consume) {
        final List<String> seen = new ArrayList<>();
        finder.walkClasses(name -> {
            seen.add(name);
            return name.equals(consume) ? ClassFinder.ConsumeResult.CONSUMED : ClassFinder.ConsumeResult.SKIP;
        });
        return seen;
    }

    /**
     * Exists to be a class the walks skip, so it stays visible after the first walk.
     */
    static class Inner {
    }
}
