/*
 * Gives out increasing request codes from one process-wide atomic counter, so calls from any
 * thread never get the same code; the first is 1.
 */
package com.valtavio.SuzeOrmanFreeApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Each call returns a code not returned before in this
 * process, so PendingIntents built from equal intents are not merged.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
