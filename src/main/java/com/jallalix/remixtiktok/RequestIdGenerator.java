package com.jallalix.remixtiktok;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on each call, so PendingIntents built from equal intents stay
 * distinct.
 */
public final class RequestIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
