/*
 * Hands out increasing request codes from one atomic counter shared by all callers in the process.
 */
package com.brireno.carinsuranceclaim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so PendingIntents made with them stay distinct.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        // The counter starts at 1000, so the first call returns 1001, the next 1002, and
        // concurrent callers never get the same value.
        return last.incrementAndGet();
    }
}
