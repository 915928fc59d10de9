package com.bralara.lagu.malaysia.lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call. Starting from the clock keeps codes
 * of an earlier process run, whose PendingIntents may still exist, from being handed out again.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
