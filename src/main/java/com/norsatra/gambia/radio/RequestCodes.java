/*
 * Hands out request codes from one process-wide counter: the first call returns 1, and concurrent
 * callers each get a different value.
 */
package com.norsatra.gambia.radio;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents that differ only in their extras, so that each stays its own. */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
