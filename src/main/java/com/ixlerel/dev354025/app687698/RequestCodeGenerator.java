package com.ixlerel.dev354025.app687698;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on each call, so a new PendingIntent
 * never matches one made earlier. The count starts from the clock, so codes from an earlier run
 * of the process are not reused at once either.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet() & 0x7fffffff;
    }
}
