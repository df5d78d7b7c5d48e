/*
 * Logs at debug level the milliseconds elapsed since a System.nanoTime() start value; for example,
 * 1,500,000 ns logs as 1.5ms.
 */
package com.github.lanvetix.next.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TimeAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger("TimeAnalysis");

    private TimeAnalysis() {
    }

    public static void log(long start, String message) {
        final long diffNs = System.nanoTime() - start;
        float diffMs = diffNs / 1E06F;
        LOGGER.debug("[{}ms]    {}", diffMs, message);
    }
}
