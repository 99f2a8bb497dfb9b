/*
 * Implements Clock2 from the system clock via java.time; the class has no fields, so the shared
 * INSTANCE can serve any caller.
 */
package com.obnetor.xfdm.data.repository.update;

import java.time.Instant;

public final class SystemClock2 implements Clock2 {
    @Override
    public long currentTimeSeconds() {
        // getEpochSecond drops the nanosecond part, so a time 12.9 seconds past the Unix epoch
        // reads as 12.
        return Instant.now().getEpochSecond();
    }

    public final static SystemClock2 INSTANCE = new SystemClock2();
}
