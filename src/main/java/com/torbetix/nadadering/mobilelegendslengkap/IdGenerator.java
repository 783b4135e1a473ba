/*
 * Hands out 1, 2, 3 and so on from one atomic counter, so concurrent callers get distinct values
 * until it wraps.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other within the process (for PendingIntents). */
public class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
