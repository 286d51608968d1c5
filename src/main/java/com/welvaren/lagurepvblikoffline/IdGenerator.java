package com.welvaren.lagurepvblikoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within a run, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
