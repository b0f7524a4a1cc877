package com.mivorio.dev137436.app256721;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique in the process. */
public final class PendingIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
