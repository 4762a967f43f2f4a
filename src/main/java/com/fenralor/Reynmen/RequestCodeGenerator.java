package com.fenralor.Reynmen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that PendingIntents made with them don't replace each other.
 */
public final class RequestCodeGenerator {
    /**
     * The first code is 1001. The count restarts with each process, so codes repeat across
     * launches.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
